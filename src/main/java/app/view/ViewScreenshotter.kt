/*
 * Captures a single Android View into an encoded image string at reduced scale. The constructor
 * picks a capture path by view type: a recorded Picture for ordinary views, masked views and the
 * backgrounds of view groups, or an asynchronous PixelCopy into a pooled bitmap for texture and
 * surface views. It also registers itself as a pre-draw listener, through attach or detach
 * listeners, so that dirty tracks whether the view needs redrawing. format later encodes whichever
 * of bitmap or picture is set, caches the string, and returns any pooled bitmap.
 */
package app.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import app.bitmap.BitmapPool
import app.bitmap.ViewMaskCache
import app.config.BitmapEncoder
import java.lang.ref.WeakReference
import kotlin.time.TimeSource

internal class ViewScreenshotter(
    view: View,
    logger: Logger,
    bitmapPool: BitmapPool,
    private val shouldMask: Boolean,
    internal val startTimeMs: Long,
) : LabelFormatter, ViewTreeObserver.OnPreDrawListener {
    private val width = view.width
    private val height = view.height
    /**
     * View groups, image, texture and surface views use 0.25 and others 0.5, so a 1080x1920 view
     * group becomes 270x480.
     */
    private val scale = scaleForView(view)
    private val scaledWidth = (view.width * scale).toInt()
    private val scaledHeight = (view.height * scale).toInt()
    @JvmField
    internal val viewRef = WeakReference(view)
    
    internal var dirty = false
    internal var viewKind: ViewKind? = null
    /**
     * Stays at 1000 unless a view group background is recorded.
     */
    internal var drawDelayMs: Long = 1000
    internal var picture: Picture? = null
    internal var bitmap: Bitmap? = null
    internal var result: String? = null

    init {
        // A view with a zero scaled side is neither captured nor registered, so format returns
        // null.
        if (scaledWidth > 0 && scaledHeight > 0) {
            captureView(view, bitmapPool, logger)

            if (view.isAttachedToWindow) {
                viewRef.get()?.viewTreeObserver?.addOnPreDrawListener(this)
            } else {
                view.addOnAttachStateChangeListener(
                    PreDrawAttachListener(view, this),
                )
            }

            if (view.isAttachedToWindow) {
                view.addOnAttachStateChangeListener(
                    PreDrawDetachListener(view, this),
                )
            } else {
                viewRef.get()?.viewTreeObserver?.removeOnPreDrawListener(this)
            }
        }
    }

    override fun onPreDraw(): Boolean {
        // Reads the view's isDirty flag just before each frame; it is false if the view has been
        // collected.
        dirty = viewRef.get()?.isDirty ?: false
        // Returning true lets the frame draw as usual.
        return true
    }

    private fun captureView(view: View, bitmapPool: BitmapPool, logger: Logger) {
      // Branch order matters: shouldMask is checked before the texture and surface cases, so a
      // masked texture or surface view is recorded as a basic view.
      if (view is ViewGroup) {
        viewKind = ViewKind.VIEW_GROUP
        val background = view.background
        // Only the background is recorded here, not the children, and a group with no background
        // leaves both picture and bitmap null.
        if (background != null) {
          val durationStart = TimeSource.Monotonic.markNow()
          val drawPicture = Picture()
          val canvas = drawPicture.beginRecording(scaledWidth, scaledHeight)
          canvas.scale(scale, scale)
          background.draw(canvas)
          drawPicture.endRecording()
          picture = drawPicture
          // A 3 ms recording gives 3000 ms; 0 ms gives 0, raised to the 1000 ms floor.
          val durationMs = durationStart.elapsedNow().inWholeMilliseconds
          // Delay grows with the time the background took to record
          drawDelayMs = (durationMs * 1000).coerceIn(1000L, maxOf(durationMs, 1000L) * 1000)
        }
      } else if (shouldMask) {
        viewKind = ViewKind.BASIC_VIEW
        val drawPicture = Picture()
        val canvas = MaskingCanvas(drawPicture.beginRecording(width, height))
        // The scale goes on the wrapped canvas so masking and drawing both use the reduced size.
        canvas.wrapped.scale(scale, scale)
        view.draw(canvas)
        drawPicture.endRecording()
        picture = drawPicture
      } else if (view is TextureView) {
        viewKind = ViewKind.TEXTURE_VIEW
        // Below API 24, PixelCopy is unavailable, so texture and surface views get only their
        // viewKind and format returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          captureTextureView(view, bitmapPool, logger)
        }
      } else if (view is SurfaceView) {
        viewKind = ViewKind.SURFACE_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          captureSurfaceView(view, bitmapPool, logger)
        }
      } else {
        viewKind = ViewKind.BASIC_VIEW
        val pic = Picture()
        val canvas = pic.beginRecording(width, height)
        canvas.scale(scale, scale)
        view.draw(canvas)
        pic.endRecording()
        picture = pic
    }
  }

  private fun captureTextureView(view: TextureView, bitmapPool: BitmapPool, logger: Logger) {
    if (scaledWidth <= 0 || scaledHeight <= 0) { return }
    // This Surface wraps the texture's buffer; onTextureCopyResult releases it after the copy.
    val surface = Surface(view.surfaceTexture)
    val bitmap = bitmapPool.acquire(scaledWidth, scaledHeight)
    val thread = HandlerThread("AmpTextureScreenshot")
    thread.start()
    val handler = Handler(thread.looper)
    this.bitmap = bitmap
    // The copy runs asynchronously, with its callback on a dedicated thread; bitmap is already
    // set, so format encodes whatever the bitmap holds when it is called.
    PixelCopy.request(surface, bitmap, { copyResult ->
      onTextureCopyResult(surface, logger, thread, copyResult)
    }, handler)
  }
  
  internal fun captureSurfaceView(view: SurfaceView, bitmapPool: BitmapPool, logger: Logger) {
    if (scaledWidth <= 0 || scaledHeight <= 0) { return }
    val bitmap = bitmapPool.acquire(scaledWidth, scaledHeight)
    val thread = HandlerThread("AmpSurfaceScreenshot")
    thread.start()
    val handler = Handler(thread.looper)
    this.bitmap = bitmap
    // This overload copies the SurfaceView's own surface, so there is no Surface for the callback
    // to release.
    PixelCopy.request(view, bitmap, { copyResult ->
      onSurfaceCopyResult(logger, thread, copyResult)
    }, handler)
  }  

  override fun format(viewCache: ViewMaskCache, logger: Logger): String? {
        try {
            // A cached result skips all drawing, and the finally still clears the buffers.
            if (result == null) {
                val bitmap =
                    bitmap?.also { result = BitmapEncoder.encode(it); it.eraseColor(0) }
                        ?: picture?.let {
                            val bmp = viewCache.bitmapPool.acquire(scaledWidth, scaledHeight)
                            val canvas = Canvas(bmp)
                            it.draw(canvas)
                            result = BitmapEncoder.encode(bmp)
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                            bmp
                        }
                // Stores the bitmap that was used so the finally returns it to the pool exactly
                // once.
                this.bitmap = bitmap
            }
        } catch (t: Throwable) {
            logger.logException(t, ViewCaptureErrorMessage)
        } finally {
            // Runs even after an error, so the pooled bitmap is released and later calls only
            // return the cached result.
            bitmap?.let { viewCache.bitmapPool.release(it) }
            bitmap = null
            picture = null
        }

        return result
    }

    companion object {
        private fun scaleForView(view: View): Float =
            when (view) {
                is ViewGroup, is ImageView, is TextureView, is SurfaceView -> 0.25f
                else -> 0.5f
            }
            
        private fun onTextureCopyResult(surface: Surface, logger: Logger, thread: HandlerThread, resultCode: Int) {
          // Releases the Surface before logging, whatever the copy outcome.
          surface.release()
          if (resultCode == PixelCopy.SUCCESS) {
            logger.amplitudeLogger?.debug("Successfully copied texture view to bitmap")
          } else {
            logger.error("Failed to copy texture view to bitmap: $resultCode")
          }
          thread.quitSafely()
        }

        private fun onSurfaceCopyResult(logger: Logger, thread: HandlerThread, resultCode: Int) {
          if (resultCode == PixelCopy.SUCCESS) {
            logger.amplitudeLogger?.debug("Successfully copied surface view to bitmap")
          } else {
            logger.logError(SurfaceCopyErrorMessage(resultCode))
          }
          // quitSafely lets pending messages finish, then ends the thread started for this one
          // copy.
          thread.quitSafely()
        }
    }
}
