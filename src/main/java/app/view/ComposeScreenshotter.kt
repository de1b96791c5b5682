/*
 * Records a Compose layout's draw modifiers into a Picture at 40% scale when the screenshotter is
 * built, then turns that Picture into an encoded string on the first call to format. Construction
 * does all the drawing, so the recording reflects the nodes' state at that moment. format either
 * renders through a headless GPU pipeline or draws into a pooled bitmap, then caches the encoded
 * result. It also drops the Picture after the first call, so every later call only returns the
 * cached value, which may be null.
 */
package app.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.DrawModifierNode
import app.bitmap.ViewMaskCache
import app.compose.CompositionData
import app.compose.DrawParams
import app.compose.DrawState
import app.config.BitmapEncoder
import com.amplitude.android.sessionreplay.config.MaskLevel

internal class ComposeScreenshotter(
    internal val compositionData: CompositionData,
    drawModifierNodes: ArrayList<DrawModifierNode>,
    maskLevel: MaskLevel,
    logger: Logger,
) : LabelFormatter {
    private val width = compositionData.width
    private val height = compositionData.height
    /**
     * A 1000x2000 composition gives 400x800; a side under 3 pixels rounds down to 0, and then
     * nothing is recorded.
     */
    private val scaledWidth = (width * 0.4f).toInt()
    private val scaledHeight = (height * 0.4f).toInt()
    /**
     * Set only when init records something; format clears it, so it is non-null only before the
     * first format call.
     */
    private var picture: android.graphics.Picture? = null
    /**
     * Once non-null, format returns it without drawing again.
     */
    private var result: String? = null

    init {
        if (scaledWidth > 0 && scaledHeight > 0) {
            val drawPicture = android.graphics.Picture()
            val baseCanvas =
                if (maskLevel == MaskLevel.Conservative) {
                    MaskingCanvas(drawPicture.beginRecording(width, height))
                } else {
                    drawPicture.beginRecording(width, height)
                }

            // The Picture is recorded at full size but drawn through a 0.4 scale, so the content
            // fills only its top-left scaledWidth by scaledHeight area, which matches the bitmap
            // that format renders into.
            val composeCanvas = androidx.compose.ui.graphics.Canvas(baseCanvas)
            composeCanvas.scale(0.4f, 0.4f)
            val drawParams =
                DrawParams(
                    density = compositionData.density,
                    layoutDirection = compositionData.layoutDirection,
                    canvas = composeCanvas,
                    size = Size(drawPicture.width.toFloat(), drawPicture.height.toFloat()),
                )
            val drawState = DrawState(drawParams)

            // Nodes draw in list order onto the one shared canvas, so later nodes paint over
            // earlier ones.
            for (node in drawModifierNodes) {
                drawNode(drawState, node, logger)
            }

            // endRecording must come before the Picture is drawn anywhere else, which is why the
            // Picture is published only after it.
            drawPicture.endRecording()
            picture = drawPicture
        }
    }

    override fun format(
        viewCache: ViewMaskCache,
        logger: Logger,
    ): String? {
        var bitmap: Bitmap? = null
        try {
            val picture = picture
            // A cached result wins even if a Picture is still held; with no Picture, this returns
            // null.
            if (result != null || picture == null) return result
            // Pictures that need hardware acceleration are rendered through a headless HardwareRenderer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && picture.requiresHardwareAcceleration()) {
                val renderNode = RenderNode(compositionData.nodeName)
                // Clips the replay to the scaled area, which is where the 0.4-scaled content lies.
                renderNode.setPosition(0, 0, scaledWidth, scaledHeight)
                val canvas = renderNode.beginRecording()
                canvas.drawPicture(picture)
                renderNode.endRecording()
                var headlessBuffer: HardwareBuffer? = null
                var headlessImage: Image? = null
                var headlessReader: ImageReader? = null
                var headlessRenderer: HardwareRenderer? = null
                try {
                    // The reader holds at most one image, sized to the scaled output and usable as
                    // both a GPU render target and a sampled texture.
                    headlessReader = ImageReader.newInstance(
                        scaledWidth,
                        scaledHeight,
                        PixelFormat.RGBA_8888,
                        1,
                        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
                    )
                    headlessRenderer = HardwareRenderer().apply {
                        setSurface(headlessReader.surface)
                        setContentRoot(renderNode)
                        // Waiting for present makes the frame available in the reader before
                        // acquireNextImage runs.
                        createRenderRequest().setWaitForPresent(true).syncAndDraw()
                    }
                    headlessImage = headlessReader.acquireNextImage() ?: throw RuntimeException("No Image")
                    headlessBuffer = headlessImage.hardwareBuffer ?: throw RuntimeException("No HardwareBuffer")
                    // Each missing step throws, so the outer catch logs it and the cached result
                    // stays null.
                    val hardwareBitmap = Bitmap.wrapHardwareBuffer(headlessBuffer, null) ?: throw RuntimeException("Create Bitmap Failed")
                    result = BitmapEncoder.encode(hardwareBitmap)
                } finally {
                    // Resources close in reverse order of dependency: the buffer and image go
                    // before the renderer and reader that produced them.
                    headlessBuffer?.close()
                    headlessImage?.close()
                    headlessRenderer?.destroy()
                    headlessReader?.close()
                    renderNode.discardDisplayList()
                }
            } else {
                // This bitmap is borrowed from the pool; the outer finally hands it back.
                bitmap = viewCache.bitmapPool.acquire(scaledWidth, scaledHeight)
                val canvas = Canvas(bitmap)
                picture.draw(canvas)
                result = BitmapEncoder.encode(bitmap)
                // Clearing leaves the pooled bitmap transparent for its next borrower.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            }
        } catch (t: Throwable) {
            // Any Throwable, including errors, is logged and swallowed, so a failed render yields
            // whatever result held, usually null.
            logger.logException(t, Base64ErrorMessage)
            return result
        } finally {
            // Runs on every path, including the early return, so the recording is replayed at most
            // once.
            picture = null
            // A borrowed bitmap goes back to the pool whether the render succeeded or not.
            bitmap?.let {
                viewCache.bitmapPool.release(it)
            }
        }

        return result
    }

    companion object {
        private fun drawNode(
            drawState: DrawState,
            node: DrawModifierNode,
            logger: Logger,
        ) {
            try {
                // Calls the node's draw with drawState as its receiver; a node that throws is
                // logged, and the remaining nodes still draw.
                with(node) { drawState.draw() }
            } catch (e: Exception) {
                logger.logError(ComposeDrawErrorMessage(e))
            }
        }
    }
}
