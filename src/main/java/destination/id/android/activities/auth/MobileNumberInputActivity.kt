/*
 * Collects a mobile number and passes it on to OTP verification. An entry whose first character is
 * not 8 gets an alert, and the field is cleared. On submit, the number gets a +62 prefix and
 * VerificationOTPActivity is started for a result. If that activity returns RESULT_OK, this
 * activity also reports RESULT_OK and closes itself.
 */
package destination.id.android.activities.auth

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import destination.id.android.R
import destination.id.android.core.Alert
import destination.id.android.core.Validator

import kotlinx.android.synthetic.main.activity_mobile_number_input.*

class MobileNumberInputActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mobile_number_input)
        
        mobileNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {
                // The blank check guarantees at least one character, so the substring below cannot
                // go out of range; it also lets the clearing below end quietly.
                if (value.isNullOrBlank()) {
                    return
                }
                
                val firstNumber = value.toString().substring(0, 1)
                if (firstNumber != "8") {
                    Alert.dialog(this@MobileNumberInputActivity, "Nomor ponsel harus dimulai dengan angka 8")
                    // Clearing the text calls afterTextChanged again with empty text, which
                    // returns at the blank check.
                    mobileNumberEditText.setText("")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
    }

    fun submitButtonOnClick(view: View) {
        if (!Validator.validateMinLength(mobileNumberEditText, 1)) {
          Alert.dialog(this, "Silahkan isi dahulu nomor ponsel anda.")
        }
        else {
            val intent = Intent(this, VerificationOTPActivity::class.java);
            // For example, typing 81234 sends "+6281234" as the mobileNumber extra.
            intent.putExtra("mobileNumber", "+62" + mobileNumberEditText.text);
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, and any result other than RESULT_OK leaves this screen
        // open for another try.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
