/*
 * Reads only a view's input type, with no look at tags. Any view that is not a TextView, or a
 * subclass such as EditText, is never masked here.
 */
package app.config

import android.text.InputType
import android.view.View
import android.widget.TextView

/**
 * Views that are masked whatever the mask level: password inputs.
 */
object MaskHelper {
    private val passwordTypes = setOf(
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
    )

    /**
     * Keeping only the class and variation bits drops the flag bits. So a text password with a
     * no-suggestions flag still matches, while a plain text or number input does not.
     */
    fun isMasked(view: View): Boolean =
        view is TextView &&
            (view.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) in passwordTypes
}
