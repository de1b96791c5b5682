/*
 * An empty class; it is not android.graphics.Paint, which MaskingCanvas uses.
 */
package app.text

class Paint
