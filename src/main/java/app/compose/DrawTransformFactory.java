/*
 * A static Java entry point that turns a DrawContext into a DrawTransform, which applies
 * transforms straight to that context's canvas and size.
 */
package app.compose;

import androidx.compose.ui.graphics.drawscope.DrawContext;
import androidx.compose.ui.unit.DensityKt;

public abstract class DrawTransformFactory {
    static {
        DensityKt.Density(1.0f, 1.0f);
    }

    /**
     * Each call wraps the context in a new DrawTransformImpl; nothing is cached.
     */
    public static final DrawTransformImpl createTransform(DrawContext context) {
        return new DrawTransformImpl(context);
    }
}
