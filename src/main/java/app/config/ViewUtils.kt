/*
 * Visibility checks the view's own flag only, so INVISIBLE and GONE both count as hidden. A null
 * or non-String tag has no classes.
 */
package app.config

import android.view.View

object ViewUtils {
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    /**
     * A view's classes are the words of its String tag, as in "amp-mask card".
     */
    fun hasClass(view: View, name: String): Boolean =
        (view.tag as? String)?.split(' ')?.contains(name) == true
}
