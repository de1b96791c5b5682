/*
 * Shared regexes that match a literal dot, colon or slash, plus a dash separator string.
 */
package app.text;

import kotlin.text.Regex;

public abstract class StringPatterns {
    public static final Regex DOT_PATTERN = new Regex("\\.");
    public static final Regex COLON_PATTERN = new Regex(":");
    public static final Regex SLASH_PATTERN = new Regex("\\/");
    public static final String SEPARATOR = "-";
}
