/*
 * Boolean checks for form fields, comparing trimmed text length against a minimum and matching
 * Android's email pattern.
 */
package destination.id.android.core

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView

object Validator {

    /**
     * Any view that is not an EditText is cast to TextView, so other View types throw.
     */
    fun validateMinLength (view: View, length: Int): Boolean {
        if (view is EditText) {
            if (view.getText ().trim ().length < length)
                return false
        } else {
            if ((view as TextView).text.trim().length < length)
                return false
        }

        return true
    }

    fun validateEmail(editText: EditText): Boolean
    {
        return Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()
    }
}
