/*
 * Reuses bitmaps of an exact size. release files a bitmap under a "width-height" key and into an
 * LRU cache sized by byte count, whose eviction drops it from that bucket. acquire takes the
 * oldest entry in the bucket or creates a new ARGB_8888 bitmap.
 */
package app.bitmap

import android.graphics.Bitmap

// this class is a simple bitmap pool that reuses bitmaps of the same size
class BitmapPool(maxSize: Int) {
    val lruCache = PoolingLruCache(this, maxSize)
    val bucketsBySize = mutableMapOf<String, LinkedHashSet<Bitmap>>()


    @Synchronized
    fun acquire(width: Int, height: Int): Bitmap {
        val key = "${width}-${height}"
        val bucket = bucketsBySize.getOrPut(key) { linkedSetOf() }
        var bitmap = bucket.iterator().let { if (it.hasNext()) it.next() else null }
        // Taken out of the bucket so a later acquire cannot return the same bitmap.
        bitmap?.let(bucket::remove)
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        return bitmap
    }

    @Synchronized
    fun release(bitmap: Bitmap) {
        val key = "${bitmap.width}-${bitmap.height}"
        lruCache.put(bitmap, bitmap)

        val bucket = bucketsBySize.getOrPut(key) { linkedSetOf() }
        bucket.add(bitmap)
    }
}
