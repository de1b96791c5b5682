/*
 * Lets a view's normal drawing run unchanged while turning its text into solid boxes. Every text
 * entry point works out an anchor, a baseline and a width and calls box, which draws one rectangle
 * on wrapped in the text's colour. All other drawing, state and clip calls pass straight to
 * wrapped, so shapes, bitmaps and transforms come out as they would on wrapped itself. The object
 * comes from Canvas(), which has no bitmap of its own, so size, density, the save stack, the
 * matrix and the clip are all answered by wrapped. The file-level suppression covers the
 * deprecated Canvas overloads overridden below.
 */
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package app.view

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.DrawFilter
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.RenderNode
import android.graphics.fonts.Font
import android.graphics.text.MeasuredText

/**
 * A canvas that forwards every call to [wrapped], but draws a filled box in the text's colour in
 * place of any text.
 */
internal class MaskingCanvas(val wrapped: Canvas) : Canvas() {
    /**
     * Moves the anchor to the box's left edge by textAlign: with x 100 and width 40, LEFT starts
     * at 100, CENTER at 80 and RIGHT at 60. Callers pass the same x the real text call would have
     * used, so alignment is applied here once.
     */
    private fun box(left: Float, baseline: Float, width: Float, paint: Paint) {
        val start = when (paint.textAlign) {
            Paint.Align.CENTER -> left - width / 2
            Paint.Align.RIGHT -> left - width
            else -> left
        }
        // Ascent is negative and descent positive, both measured from the baseline. With baseline
        // 50, ascent -12 and descent 3, the box covers y 38 to 53, the full line height for that
        // font and size whatever the characters are.
        val metrics = paint.fontMetrics
        // A new Paint takes only the colour, alpha included, and keeps the default fill style. So
        // stroked or shaded text still becomes a plain solid box, and the caller's paint is left
        // unchanged.
        wrapped.drawRect(start, baseline + metrics.ascent, start + width, baseline + metrics.descent, Paint().apply { color = paint.color })
    }

    /**
     * The plain overloads measure just the requested slice, by index and count or by start and
     * end, with the caller's paint. The font, size and letter spacing set on that paint therefore
     * shape the box width.
     */
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = box(x, y, paint.measureText(text, index, count), paint)
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = box(x, y, paint.measureText(text), paint)
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = box(x, y, paint.measureText(text, start, end), paint)
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = box(x, y, paint.measureText(text, start, end), paint)
    /**
     * The run overloads measure only the run itself and ignore the context range and isRtl. A
     * right-to-left run is boxed from x by the paint's alignment like any other text.
     */
    override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) = box(x, y, paint.measureText(text, index, count), paint)
    override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) = box(x, y, paint.measureText(text, start, end), paint)
    /**
     * MeasuredText carries its own widths, so getWidth gives the run width without measuring
     * through the paint.
     */
    override fun drawTextRun(text: MeasuredText, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) = box(x, y, text.getWidth(start, end), paint)
    /**
     * pos holds an x, y pair per character, so the first drawn character's position sits at index
     * * 2 and index * 2 + 1; index 3 reads pos[6] and pos[7]. Later positions are not read, and
     * the width comes from measuring.
     */
    override fun drawPosText(text: CharArray, index: Int, count: Int, pos: FloatArray, paint: Paint) = box(pos[index * 2], pos[index * 2 + 1], paint.measureText(text, index, count), paint)
    /**
     * The String form always starts at the first pair, pos[0] and pos[1].
     */
    override fun drawPosText(text: String, pos: FloatArray, paint: Paint) = box(pos[0], pos[1], paint.measureText(text), paint)
    /**
     * The slice becomes a String so that both path forms box text the same way.
     */
    override fun drawTextOnPath(text: CharArray, index: Int, count: Int, path: Path, hOffset: Float, vOffset: Float, paint: Paint) = drawTextOnPath(String(text, index, count), path, hOffset, vOffset, paint)
    override fun drawTextOnPath(text: String, path: Path, hOffset: Float, vOffset: Float, paint: Paint) {
        // The text is not laid along the path. The box's anchor is the top-left of the path's
        // bounds shifted by hOffset and vOffset, and that top serves as the baseline. For bounds
        // starting at (10, 20) with hOffset 5, the box starts at x 15 and rises above y 20 by the
        // ascent.
        val bounds = RectF().also { path.computeBounds(it, true) }
        box(bounds.left + hOffset, bounds.top + vOffset, paint.measureText(text), paint)
    }
    override fun drawGlyphs(glyphIds: IntArray, glyphIdOffset: Int, positions: FloatArray, positionOffset: Int, glyphCount: Int, font: Font, paint: Paint) {
        // With no glyphs, last would fall before first, so nothing is drawn.
        if (glyphCount == 0) return
        val first = positionOffset
        // positions hold x, y pairs, so glyph i sits at positionOffset + 2 * i. The width runs
        // from the first glyph's x to the last glyph's x, plus half the text size for the last
        // glyph itself; glyphs at x 10, 20 and 30 with size 16 give 28.
        val last = positionOffset + (glyphCount - 1) * 2
        box(positions[first], positions[first + 1], positions[last] - positions[first] + paint.textSize / 2, paint)
    }

    /**
     * Size and density must come from wrapped, or callers would see the values of this bitmap-less
     * canvas.
     */
    override fun getWidth() = wrapped.width
    override fun getHeight() = wrapped.height
    override fun getDensity() = wrapped.density
    /**
     * Setters write through to wrapped, so a draw filter set here also applies to the boxes that
     * box draws.
     */
    override fun setDensity(density: Int) { wrapped.density = density }
    override fun getDrawFilter(): DrawFilter? = wrapped.drawFilter
    override fun setDrawFilter(filter: DrawFilter?) { wrapped.drawFilter = filter }
    /**
     * The save stack is wrapped's: a count returned by save or saveLayer here is a count on
     * wrapped, and restoreToCount with that count unwinds wrapped.
     */
    override fun save() = wrapped.save()
    override fun saveLayer(bounds: RectF?, paint: Paint?) = wrapped.saveLayer(bounds, paint)
    override fun saveLayer(left: Float, top: Float, right: Float, bottom: Float, paint: Paint?) = wrapped.saveLayer(left, top, right, bottom, paint)
    override fun saveLayerAlpha(bounds: RectF?, alpha: Int) = wrapped.saveLayerAlpha(bounds, alpha)
    override fun saveLayerAlpha(left: Float, top: Float, right: Float, bottom: Float, alpha: Int) = wrapped.saveLayerAlpha(left, top, right, bottom, alpha)
    override fun restore() = wrapped.restore()
    override fun getSaveCount() = wrapped.saveCount
    override fun restoreToCount(saveCount: Int) = wrapped.restoreToCount(saveCount)
    /**
     * Matrix changes go to wrapped, which box also draws on, so each box is moved, scaled and
     * rotated exactly as the text would have been.
     */
    override fun translate(dx: Float, dy: Float) = wrapped.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = wrapped.scale(sx, sy)
    override fun rotate(degrees: Float) = wrapped.rotate(degrees)
    override fun skew(sx: Float, sy: Float) = wrapped.skew(sx, sy)
    override fun concat(matrix: Matrix?) = wrapped.concat(matrix)
    override fun setMatrix(matrix: Matrix?) = wrapped.setMatrix(matrix)
    override fun getMatrix(ctm: Matrix) = wrapped.getMatrix(ctm)
    /**
     * Clips land on wrapped, and the returned booleans report whether wrapped's clip is still
     * non-empty.
     */
    override fun clipRect(rect: RectF) = wrapped.clipRect(rect)
    override fun clipRect(rect: Rect) = wrapped.clipRect(rect)
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float) = wrapped.clipRect(left, top, right, bottom)
    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int) = wrapped.clipRect(left, top, right, bottom)
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, op: Region.Op) = wrapped.clipRect(left, top, right, bottom, op)
    override fun clipOutRect(rect: RectF) = wrapped.clipOutRect(rect)
    override fun clipOutRect(rect: Rect) = wrapped.clipOutRect(rect)
    override fun clipOutRect(left: Float, top: Float, right: Float, bottom: Float) = wrapped.clipOutRect(left, top, right, bottom)
    override fun clipOutRect(left: Int, top: Int, right: Int, bottom: Int) = wrapped.clipOutRect(left, top, right, bottom)
    override fun clipPath(path: Path) = wrapped.clipPath(path)
    override fun clipOutPath(path: Path) = wrapped.clipOutPath(path)
    override fun getClipBounds(bounds: Rect) = wrapped.getClipBounds(bounds)
    /**
     * quickReject answers with wrapped's matrix and clip, the same ones the forwarded drawing will
     * meet.
     */
    override fun quickReject(rect: RectF) = wrapped.quickReject(rect)
    override fun quickReject(path: Path) = wrapped.quickReject(path)
    override fun quickReject(left: Float, top: Float, right: Float, bottom: Float) = wrapped.quickReject(left, top, right, bottom)

    /**
     * Everything except text is forwarded unchanged with the caller's paint and arguments, so only
     * text drawing is replaced.
     */
    override fun drawARGB(a: Int, r: Int, g: Int, b: Int) = wrapped.drawARGB(a, r, g, b)
    override fun drawRGB(r: Int, g: Int, b: Int) = wrapped.drawRGB(r, g, b)
    override fun drawColor(color: Int) = wrapped.drawColor(color)
    override fun drawColor(color: Long) = wrapped.drawColor(color)
    override fun drawColor(color: Int, mode: PorterDuff.Mode) = wrapped.drawColor(color, mode)
    override fun drawColor(color: Int, mode: BlendMode) = wrapped.drawColor(color, mode)
    override fun drawColor(color: Long, mode: BlendMode) = wrapped.drawColor(color, mode)
    override fun drawPaint(paint: Paint) = wrapped.drawPaint(paint)
    override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) = wrapped.drawArc(oval, startAngle, sweepAngle, useCenter, paint)
    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) = wrapped.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint)
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) = wrapped.drawBitmap(bitmap, left, top, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) = wrapped.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = wrapped.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) = wrapped.drawBitmap(bitmap, matrix, paint)
    override fun drawBitmapMesh(bitmap: Bitmap, meshWidth: Int, meshHeight: Int, verts: FloatArray, vertOffset: Int, colors: IntArray?, colorOffset: Int, paint: Paint?) = wrapped.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint)
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = wrapped.drawCircle(cx, cy, radius, paint)
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) = wrapped.drawLine(startX, startY, stopX, stopY, paint)
    override fun drawLines(pts: FloatArray, offset: Int, count: Int, paint: Paint) = wrapped.drawLines(pts, offset, count, paint)
    override fun drawLines(pts: FloatArray, paint: Paint) = wrapped.drawLines(pts, paint)
    override fun drawOval(oval: RectF, paint: Paint) = wrapped.drawOval(oval, paint)
    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) = wrapped.drawOval(left, top, right, bottom, paint)
    override fun drawPatch(patch: NinePatch, dst: Rect, paint: Paint?) = wrapped.drawPatch(patch, dst, paint)
    override fun drawPatch(patch: NinePatch, dst: RectF, paint: Paint?) = wrapped.drawPatch(patch, dst, paint)
    override fun drawPath(path: Path, paint: Paint) = wrapped.drawPath(path, paint)
    override fun drawPoint(x: Float, y: Float, paint: Paint) = wrapped.drawPoint(x, y, paint)
    override fun drawPoints(pts: FloatArray?, offset: Int, count: Int, paint: Paint) = wrapped.drawPoints(pts, offset, count, paint)
    override fun drawPoints(pts: FloatArray, paint: Paint) = wrapped.drawPoints(pts, paint)
    override fun drawRect(rect: RectF, paint: Paint) = wrapped.drawRect(rect, paint)
    override fun drawRect(r: Rect, paint: Paint) = wrapped.drawRect(r, paint)
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) = wrapped.drawRect(left, top, right, bottom, paint)
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = wrapped.drawRoundRect(rect, rx, ry, paint)
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) = wrapped.drawRoundRect(left, top, right, bottom, rx, ry, paint)
    override fun drawDoubleRoundRect(outer: RectF, outerRx: Float, outerRy: Float, inner: RectF, innerRx: Float, innerRy: Float, paint: Paint) = wrapped.drawDoubleRoundRect(outer, outerRx, outerRy, inner, innerRx, innerRy, paint)
    override fun drawDoubleRoundRect(outer: RectF, outerRadii: FloatArray, inner: RectF, innerRadii: FloatArray, paint: Paint) = wrapped.drawDoubleRoundRect(outer, outerRadii, inner, innerRadii, paint)
    override fun drawPicture(picture: Picture) = wrapped.drawPicture(picture)
    override fun drawPicture(picture: Picture, dst: RectF) = wrapped.drawPicture(picture, dst)
    override fun drawPicture(picture: Picture, dst: Rect) = wrapped.drawPicture(picture, dst)
    override fun drawVertices(mode: VertexMode, vertexCount: Int, verts: FloatArray, vertOffset: Int, texs: FloatArray?, texOffset: Int, colors: IntArray?, colorOffset: Int, indices: ShortArray?, indexOffset: Int, indexCount: Int, paint: Paint) = wrapped.drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint)
    override fun drawRenderNode(renderNode: RenderNode) = wrapped.drawRenderNode(renderNode)
}
