package app.bitmap

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.collection.LruCache
import app.config.MaskHelper
import app.view.LabelFormatter
import app.view.Logger
import app.view.ViewKind
import app.view.ViewScreenshotter
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig

// this class caches a view screenshotter per view hash and
// decides whether the view gets masked
// an explicit "amp-mask" / "amp-unmask" mode overrides the mask level
// ------
// Light:
//       - views flagged by MaskHelper
// Medium:
//       - views flagged by MaskHelper
//       - android EditText
// Conservative:
//       - views flagged by MaskHelper
//       - android EditText
//       - android TextView and subclasses
// ------
// the screenshotters share a lazily created pool of bitmaps
internal class ViewMaskCache(
    var privacyConfig: PrivacyConfig
    , internal val logger: Logger
) {
    /**
     * At most 1000 entries, each counting as one; views with equal hashes share one.
     */
    internal val viewCache = LruCache<Int, ViewScreenshotter>(1000)
    /**
     * Budget in bytes is a fifth of the max heap, e.g. 256 MiB gives about 51 MiB of bitmaps.
     */
    internal val bitmapPool by lazy { BitmapPool((Runtime.getRuntime().maxMemory() / 5).toInt()) }
    @JvmField
    internal val entryMap = lazy { mutableMapOf<Int, Int>() }
    internal val renderCache = mutableMapOf<Int, LabelFormatter>()

    // get from cache or resolve a view screenshotter
    fun resolve(view: View, hash: Int, maskMode: String?): ViewScreenshotter {
        val cachedView = viewCache.get(hash)
        if (cachedView != null) {
            // Other kinds are reused for as long as they stay cached, with no recapture.
            when (cachedView.viewKind) {
                ViewKind.ComposeWebview -> {
                    // refetch once the view is dirty and the draw delay has passed
                    if (!(cachedView.dirty && System.currentTimeMillis() - cachedView.startTimeMs > cachedView.drawDelayMs))
                        return cachedView
                }
                ViewKind.Compose -> {
                    // refetch once the view is dirty
                    if (!cachedView.dirty)
                        return cachedView
                }
                // With a capture at t=5000 ms, calls up to t=6000 reuse it and t=6001 recaptures.
                ViewKind.ListView, ViewKind.RecylerView -> {
                    // don't try to recapture the view within 1000ms of the last capture
                    if ((System.currentTimeMillis() - cachedView.startTimeMs) <= 1000L)
                        return cachedView
                }
                else -> return cachedView

            }
        }

        // An explicit mode wins over the mask level; any other value, null included, defers to it.
        val shouldMask = when (maskMode) {
            "amp-mask" -> {
                true
            }

            "amp-unmask" -> {
                false
            }

            else -> {
                // use privacy config mask level
                when (privacyConfig.maskLevel) {
                    MaskLevel.Light -> {
                        MaskHelper.isMasked(view)
                    }

                    MaskLevel.Medium -> {
                        // same as above, or an edittext
                        MaskHelper.isMasked(view) || view is EditText
                    }

                    // Together this masks flagged views and every TextView, EditText included.
                    MaskLevel.Conservative -> {
                        // same as above, or a textview
                        MaskHelper.isMasked(view) ||
                                (MaskHelper.isMasked(view) || view is EditText || view is TextView)
                    }

                    // With no level set, only an explicit amp-mask blocks.
                    null -> false
                }
            }
        }

        // Only a cache miss creates the pool.
        val capture = ViewScreenshotter(
            view
            , logger
            , bitmapPool
            , shouldMask // should mask
            , System.currentTimeMillis()
        )

        viewCache.put(hash, capture)
        return capture
    }
}
