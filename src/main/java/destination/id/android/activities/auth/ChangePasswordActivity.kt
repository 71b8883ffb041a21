/*
 * Sends a password change request built from three text fields to the auth/change-password
 * endpoint and closes the screen once it succeeds. A loading dialog covers the wait: it is shown
 * before the request and dismissed in the callback before the response is handled, so it goes away
 * on success and failure alike. On success the activity reports RESULT_OK to its caller and
 * finishes.
 */
package destination.id.android.activities.auth

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils

class ChangePasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
    }

    fun submitButtonOnClick(view: View) {
        val c = this

        // Starts from the common parameters that API supplies for this context, and the three
        // password fields are added on top.
        val jsonBody = API.getJSONParams(c)

        val oldPassword = findViewById<EditText>(R.id.oldPasswordEditText)
        jsonBody.addProperty("old_password", oldPassword.text.toString())

        val newPassword1 = findViewById<EditText>(R.id.newPasswordEditText)
        jsonBody.addProperty("new_password1", newPassword1.text.toString())

        val newPassword2 = findViewById<EditText>(R.id.confirmNewPasswordEditText)
        // Both new-password entries are sent as typed and are not compared here.
        jsonBody.addProperty("new_password2", newPassword2.text.toString())

        val loadingDialog = LoadingDialog(c)
        loadingDialog.show()

        val future = API
                .preparePostRequest(c, "auth/change-password", jsonBody)

        // The !! throws if preparePostRequest returned null, and then no callback is set.
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(loadingDialog)

                API.handleIonResponse(this@ChangePasswordActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(this@ChangePasswordActivity, "Password has been changed",
                                Toast.LENGTH_LONG).show()

                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }
        })
    }
}
