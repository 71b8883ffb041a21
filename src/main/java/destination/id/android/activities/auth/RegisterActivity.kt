/*
 * Runs a registration form that fills the mobile number from the mobileNumber extra and takes
 * name, email, and an optional gender and birthday. Gender and birthday come from a spinner and a
 * date picker, which write the shared fields gender and birthday and show the choice in their text
 * views. At submit, a non-empty text view is what marks that value as chosen. Editing name or
 * email restyles the sign-up button using the same checks that submit applies. Submit posts the
 * fields to auth/register; on success it calls Session.bootstrap with the response, returns
 * RESULT_OK and finishes.
 */
package destination.id.android.activities.auth

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText

import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Validator

import kotlinx.android.synthetic.main.activity_register.*

import java.util.Calendar

class RegisterActivity : AppCompatActivity() {

    /**
     * Set in onCreate and sent as mobile_number; an empty string stands in when the extra is
     * missing.
     */
    lateinit var mobileNumber: String
    /**
     * Index into genders, sent as gender + 1, so Pria is 1 and Wanita is 2.
     */
    var gender = 0
    val genders = arrayOf("Pria", "Wanita")
    /**
     * Starts at the current date so the date picker opens on today; it is sent only after the user
     * picks a date.
     */
    var birthday: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        mobileNumber = intent.getStringExtra("mobileNumber") ?: ""
        mobileNumberEditText.setText(mobileNumber)

        // Hide the soft keyboard when the background is touched
        rootLayout.setOnTouchListener { view, event ->
            if (event.action === MotionEvent.ACTION_DOWN) {
                val service = getSystemService(Context.INPUT_METHOD_SERVICE)
                val inputMethodManager = service as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // Returning false leaves the touch unconsumed, so other touch handling still runs.
            false
        }

        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, l: Long) {
                gender = position
                genderTextView.text = genders[position]
                genderTextView.visibility = View.VISIBLE
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {

            }
        }

        // Only name and email drive the button style, because gender and birthday are optional.
        addTextChangeListener(nameEditText)
        addTextChangeListener(emailEditText)
    }

    fun addTextChangeListener(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                setupButtonStyle()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
    }

    fun genderLayoutOnClick(view: View) {
        // On the first open, the empty value view is hidden and the label animates in.
        if (genderTextView.text.toString().isEmpty()) {
            genderTextView.visibility = View.GONE
            genderLabel.visibility = View.VISIBLE
            genderLabel.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
        }

        val arrayAdapter = ArrayAdapter(this, R.layout.simple_spinner, genders);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = arrayAdapter
        // The new adapter starts on the chosen gender, not on the first one.
        genderSpinner.setSelection(gender)
        // Opens the spinner's dropdown directly, so the spinner acts only as the picker behind
        // this layout.
        genderSpinner.performClick()
    }

    fun birthdayLayoutOnClick(view: View) {
        if (birthdayTextView.text.toString().isEmpty()) {
            birthdayTextView.visibility = View.GONE
            birthdayLabel.visibility = View.VISIBLE
            birthdayLabel.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
        }

        val datePicker = DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                DatePickerDialog.OnDateSetListener { picker, year, month, days ->
                    birthday.set(year, month, days)
                    birthdayTextView.text = DateUtils.toDisplayString(birthday.time)
                    birthdayTextView.visibility = View.VISIBLE
                },
                this.birthday.get(Calendar.YEAR),
                this.birthday.get(Calendar.MONTH),
                this.birthday.get(Calendar.DAY_OF_MONTH))

        // Clears the window background so only the themed dialog content shows.
        datePicker.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        datePicker.show()
    }

    fun signUpButtonOnClick(view: View) {
        // Uses the same checks as setupButtonStyle, so a button styled as enabled matches a form
        // that passes here.
        if (!Validator.validateMinLength(nameEditText, 3)) {
            Alert.dialog(this, "Mohon masukan nama")
        }
        else if (!Validator.validateEmail(emailEditText)) {
            Alert.dialog(this, "Mohon masukan email anda")
        }
        else {
            val context = this

            val jsonParams = API.getJSONParams(context)
            jsonParams.addProperty("name", nameEditText.text.toString())
            jsonParams.addProperty("email", emailEditText.text.toString())
            jsonParams.addProperty("mobile_number", this.mobileNumber)
            jsonParams.addProperty("push_notification_key", Preferences(context).getString("fcmToken"))
            
            // The birthday Calendar always holds a date, so the text view is what tells whether
            // the user picked one.
            if (!birthdayTextView.text.isNullOrBlank()) {
                jsonParams.addProperty("birthday", DateUtils.toISOString(birthday.time))
            }
            
            if (!genderTextView.text.isNullOrBlank()) {
                // Adds one so the index 0 for Pria is sent as 1.
                jsonParams.addProperty("gender", gender + 1)
            }

            var dialog = LoadingDialog(context)
            // The dialog is dismissed first thing in the callback, before the response is handled.
            dialog.show()

            // The request must not be null here, or !! throws; the exception argument is not read,
            // and only the response goes to API.handleIonResponse.
            API.preparePostRequest(context, "auth/register", jsonParams)!!.setCallback {
                exception, response -> 
                dialog.dismiss()
                
                API.handleIonResponse(context, response, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // The session is bootstrapped before RESULT_OK, so the caller resumes with
                        // the new session already in place.
                        Session.bootstrap(this@RegisterActivity, response)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }
        }
    }

    /**
     * A name that passes validateMinLength with 3 and an email that passes validateEmail give the
     * enabled background; anything else gives the disabled one.
     */
    fun setupButtonStyle() {
        if (Validator.validateMinLength(nameEditText, 3)
            && Validator.validateEmail(emailEditText)) {
            signUpButton.setBackgroundResource(R.drawable.enable_button)
        }
        else {
            signUpButton.setBackgroundResource(R.drawable.disable_button)
        }
    }
}
