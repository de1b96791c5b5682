package app.bitmap

import android.graphics.Bitmap
import android.util.LruCache

// LRU cache over pooled bitmaps; evicted bitmaps are dropped from the pool's buckets
class PoolingLruCache(
    val pool: BitmapPool,
    maxSize: Int
) : LruCache<Bitmap, Bitmap>(maxSize) {
    /**
     * Size is counted in bytes, so the cache's maxSize is a byte budget, not an entry count.
     */
    override fun sizeOf(key: Bitmap, value: Bitmap): Int {
        return value.byteCount
    }

    override fun entryRemoved(
        evicted: Boolean,
        key: Bitmap,
        oldValue: Bitmap,
        newValue: Bitmap?
    ) {
        if (newValue != null) return // replaced by a new value, the bitmap stays in the pool
        // the bitmap left the cache, so it must no longer be handed out by the pool

        val existing = pool.bucketsBySize["${key.width}-${key.height}"]
        // Has no bucket only if that size never reached the pool.
        if (existing != null) {
            existing.remove(key) // unregister from pool
        }
    }
}
