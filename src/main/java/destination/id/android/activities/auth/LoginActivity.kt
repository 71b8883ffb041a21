/*
 * Signs the user in with an email or phone number and a password, and reports the outcome to the
 * caller through the activity result. Text watchers on both fields restyle the login button as the
 * text changes. loginButtonOnClick checks the same fields again, posts them with the stored push
 * token to auth/login, and bootstraps the session when the request succeeds. Closing or going back
 * reports RESULT_CANCELED, while a successful registration started from here also ends this screen
 * with RESULT_OK.
 */
package destination.id.android.activities.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Validator

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Any touch on the background dismisses the keyboard without consuming the event.
        findViewById<LinearLayout>(R.id.rootLayout).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view!!.windowToken, 0)
                }
                return false
            }
        })

        addTextChangeListener(findViewById<EditText>(R.id.identifierEditText))
        addTextChangeListener(findViewById<EditText>(R.id.passwordEditText))

    }

    /**
     * Restyles the login button after every edit of the given field.
     */
    fun addTextChangeListener(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                setupButtonStyle()
            }
        })
    }

    fun registerLayoutOnClick(view: View) {
        // onActivityResult does not check request code 1, so any OK result from a child closes
        // this screen.
        startActivityForResult(Intent(this, RegisterActivity::class.java), 1)
    }

    fun loginButtonOnClick(view: View) {
        // Each field needs only one character. The button style does not block the click, so this
        // check is what stops an empty submission.
        if (!Validator.validateMinLength(findViewById<EditText>(R.id.identifierEditText), 1)) {
            Alert.dialog(this, "Mohon masukan email / nomor HP dengan benar")
        } else if (!Validator.validateMinLength(findViewById<EditText>(R.id.passwordEditText), 1)) {
            Alert.dialog(this, "Mohon masukan password anda")
        } else {

            val json = API.getJSONParams(this)
            json.addProperty("username", findViewById<EditText>(R.id.identifierEditText).text.toString())
            json.addProperty("password", findViewById<EditText>(R.id.passwordEditText).text.toString())
            // Includes the token saved under fcmToken in Preferences along with the credentials.
            json.addProperty("push_notification_key", Preferences(this).getString("fcmToken"))

            val loadingDialog : LoadingDialog = LoadingDialog(this)
            loadingDialog.show()

            API.preparePostRequest(this, "auth/login", json)!!.setCallback(object: FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {

                    // Dismissed before the response is examined, so it goes away on success and on
                    // failure alike.
                    loadingDialog.dismiss()

                    API.handleIonResponse(this@LoginActivity, response, object: API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            // Session.bootstrap receives the full login response before the caller
                            // receives RESULT_OK.
                            Session.bootstrap(this@LoginActivity, response)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })

                }
            })

        }
    }

    fun closeLayoutOnClick(view: View) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Works the same as the close button: the caller receives RESULT_CANCELED.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes a successful registration through, so the screen that asked for a login sees
        // RESULT_OK. A cancelled registration leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Changes only the background drawable; the button stays clickable either way.
     */
    fun setupButtonStyle() {
        if (Validator.validateMinLength(findViewById<EditText>(R.id.identifierEditText), 1) &&
            Validator.validateMinLength(findViewById<EditText>(R.id.passwordEditText), 1)) {
            findViewById<Button>(R.id.loginButton).setBackgroundResource(R.drawable.enable_button)
        } else {
            findViewById<Button>(R.id.loginButton).setBackgroundResource(R.drawable.disable_button)
        }
    }

}
