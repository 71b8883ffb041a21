package destination.id.android.core

import android.content.Context
import android.support.v7.app.AlertDialog

object Alert {

    /**
     * Show a message to the user in a dialog with an OK button.
     */
    fun dialog(context: Context, message: String) {

        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton("OK", null)
        builder.create().show()
    }
}
