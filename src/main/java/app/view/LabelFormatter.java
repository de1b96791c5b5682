/*
 * Produces a string from a view mask cache, with a logger available.
 */
package app.view;

import app.bitmap.ViewMaskCache;

public interface LabelFormatter {
    String format(ViewMaskCache cache, Logger logger);
}
