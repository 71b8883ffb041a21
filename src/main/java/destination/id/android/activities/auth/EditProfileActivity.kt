/*
 * Lets a user change their name, gender and birthday, and posts the changes to the
 * auth/edit-profile endpoint. onCreate fills the form from Preferences and copies the stored
 * gender and birthday into the gender and birthday fields. The spinner listener and the date
 * picker then keep those fields up to date while the user edits. The text of genderTextView and
 * birthdayTextView also records whether each value has been set: the tap handlers use it to decide
 * whether to float the label, and submitButtonOnClick sends a value only when its text is
 * non-blank. When a request succeeds, the returned user data is saved through Session and the
 * activity finishes with RESULT_OK.
 */
package destination.id.android.activities.auth

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Validator

import java.util.Calendar
import java.util.Date

class EditProfileActivity : AppCompatActivity() {

    /**
     * Zero-based index into genders, so it is one less than the value that is stored and sent.
     */
    var gender: Int       = 0
    /**
     * The order here defines the gender index: position 0 is shown as Pria and is stored and sent
     * as 1.
     */
    val genders: Array<String> = arrayOf("Pria", "Wanita")
    /**
     * Starts at the current moment, so the date picker opens on today when no birthday was stored.
     */
    var birthday: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        val pref: Preferences = Preferences(this)

        findViewById<EditText>(R.id.nameEditText).setText(pref.getString("name"))

        // Stored gender is 1-based; 0 means not set
        var localGender = pref.getInt("gender")
        // Example: a stored 2 gives index 1 and shows Wanita, with the label floated above the
        // value just as when the user picks one.
        if (localGender != 0) {
            findViewById<TextView>(R.id.genderTextView).visibility = View.GONE
            findViewById<TextView>(R.id.genderLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.genderLabel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))

            gender = localGender - 1

            findViewById<TextView>(R.id.genderTextView).text = genders[gender]
            findViewById<TextView>(R.id.genderTextView).visibility = View.VISIBLE

        }

        // The birthday is kept as epoch milliseconds, and 0 is read as not set.
        var localBirthday = pref.getLong("birthday")
        if (localBirthday != 0.toLong()) {

            findViewById<TextView>(R.id.birthdayTextView).visibility = View.GONE
            findViewById<TextView>(R.id.birthdayLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.birthdayLabel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
            birthday.setTime(Date(localBirthday))
            findViewById<TextView>(R.id.birthdayTextView).text = DateUtils.toDisplayString(birthday.time)
            findViewById<TextView>(R.id.birthdayTextView).visibility = View.VISIBLE

        }

        // Touching the background hides the soft keyboard, and returning false leaves the touch
        // unconsumed.
        findViewById<LinearLayout>(R.id.rootLayout).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view!!.windowToken, 0)
                }
                return false
            }
        })

        val spinner = findViewById<Spinner>(R.id.genderSpinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The index and the shown text follow whatever the spinner reports, including the
            // position set through setSelection in genderLayoutOnClick.
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                gender = position
                findViewById<TextView>(R.id.genderTextView).text = genders[position]
                findViewById<TextView>(R.id.genderTextView).visibility = View.VISIBLE
            }
            override fun onNothingSelected(parentView: AdapterView<*>) {

            }
        }

    }

    /**
     * Opens the gender drop-down. An empty value text means nothing has been chosen yet, so the
     * label is shown and animated first.
     */
    fun genderLayoutOnClick(view: View) {

        if (findViewById<TextView>(R.id.genderTextView).text.toString().length == 0) {
            findViewById<TextView>(R.id.genderTextView).visibility = View.GONE
            findViewById<TextView>(R.id.genderLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.genderLabel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
        }

        // A new adapter is attached on each tap, and performClick then opens the spinner's popup.
        var adapter = ArrayAdapter(this, R.layout.simple_spinner, genders)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.genderSpinner)
        spinner.adapter = adapter
        // The new adapter starts on the current gender, not on the first one.
        spinner.setSelection(gender)

        findViewById<Spinner>(R.id.genderSpinner).performClick()

    }

    /**
     * Opens a date picker seeded from birthday, so it starts at the stored date or at today.
     */
    fun birthdayLayoutOnClick(view: View) {

        if (findViewById<TextView>(R.id.birthdayTextView).text.toString().length == 0) {
            findViewById<TextView>(R.id.birthdayTextView).visibility = View.GONE
            findViewById<TextView>(R.id.birthdayLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.birthdayLabel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
        }

        val dialog = DatePickerDialog(
            this,
            android.R.style.Theme_Holo_Light_Dialog,
            object : DatePickerDialog.OnDateSetListener {
                // DatePicker months are zero-based like Calendar's, so they pass straight through.
                // Only the date fields change, and the time of day stays as it was.
                override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                    birthday.set(year, month, dayOfMonth)
                    findViewById<TextView>(R.id.birthdayTextView).text = DateUtils.toDisplayString(birthday.time)
                    findViewById<TextView>(R.id.birthdayTextView).visibility = View.VISIBLE
                }
            },
            birthday.get(Calendar.YEAR),
            birthday.get(Calendar.MONTH),
            birthday.get(Calendar.DAY_OF_MONTH)
        )

        // Clears the window background behind the Holo-styled dialog.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Requires a name of at least 3 characters. It then sends the name, plus the gender and
     * birthday if their fields show text.
     */
    fun submitButtonOnClick(view: View) {

        if (!Validator.validateMinLength(findViewById<EditText>(R.id.nameEditText), 3)) {
            Alert.dialog(this, "Mohon masukan nama")
        } else {

            // Base parameters come from API.getJSONParams, and the edited fields are added on top.
            val json = API.getJSONParams(this)
            json.addProperty("name", findViewById<EditText>(R.id.nameEditText).text.toString())

            if (findViewById<TextView>(R.id.birthdayTextView).text != null && !findViewById<TextView>(R.id.birthdayTextView).text.isBlank()) {
                // Sent as an ISO string built from the Calendar, not from the displayed text.
                json.addProperty("birthday", DateUtils.toISOString(birthday.time))
            }

            if (findViewById<TextView>(R.id.genderTextView).text != null && !findViewById<TextView>(R.id.genderTextView).text.isBlank()) {
                // Converted back to 1-based. For example, index 0 (Pria) is sent as 1.
                json.addProperty("gender", gender + 1)
            }

            val loadingDialog = LoadingDialog(this)
            loadingDialog.show()

            API.preparePostRequest(this, "auth/edit-profile", json)!!.setCallback(object: FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {

                    // Dismissed before the reply is handled, so it closes whether the request
                    // succeeded or not.
                    loadingDialog.dismiss()

                    API.handleIonResponse(this@EditProfileActivity, response, object: API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            // The user data returned by the server replaces the saved session data
                            // before the caller receives RESULT_OK.
                            Session.saveUserData(this@EditProfileActivity, response)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })

                }
            })

        }

    }

}
