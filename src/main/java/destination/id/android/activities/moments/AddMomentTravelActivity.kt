/*
 * Collects a travel moment's destination, description and departure date, then posts them to the
 * "moments/add" endpoint. The departureTime field links the two handlers: the date picker writes
 * it, and the submit handler reads it. A successful response is stored in Realm, then a toast is
 * shown and the screen closes. Submit checks that the date text is present, so a date must be
 * picked before the request can go out.
 */
package destination.id.android.activities.moments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.DatePicker
import android.widget.Toast

import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Validator
import destination.id.android.models.Moment

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_add_moment_travel.*

import java.util.Calendar

class AddMomentTravelActivity : AppCompatActivity() {
    /**
     * Starts as the current moment, so the picker first opens on today. Picking a date replaces
     * only year, month and day; the time of day stays as it was at creation.
     */
    var departureTime: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_moment_travel)
    }

    fun departureTimeLayoutOnClick(v: View) {
        // An empty text means no date has been picked yet. In that case the label is animated in
        // place of the blank value. If the picker is then cancelled, the text view stays hidden.
        if (departureTimeTextView.text.toString().length == 0){
            departureTimeTextView.visibility = View.GONE
            departureTimeLabel.visibility = View.VISIBLE
            departureTimeLabel.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.text_input_layout)
            )
        }

        DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(v: DatePicker?, year: Int, month: Int, day: Int) {
                // The picker and Calendar both count months from zero, so the month value passes
                // straight through, for example 0 for January.
                departureTime.set(year, month, day)
                departureTimeTextView.text = DateUtils.toDisplayString(departureTime.time)
                departureTimeTextView.visibility = View.VISIBLE
            }
        }, departureTime.get(Calendar.YEAR),
                departureTime.get(Calendar.MONTH),
                departureTime.get(Calendar.DATE)).show()
    }

    /**
     * The checks run in order, and only the first failing field's message is shown.
     */
    fun submitButtonOnClick(v: View) {
        // Validation
        if (!Validator.validateMinLength(destinationEditText, 1))
            Alert.dialog(this, "Mohon masukan tujuan travel Anda")
        else if (!Validator.validateMinLength(descriptionEditText, 1))
            Alert.dialog(this, "Mohon masukan deskripsi perjalanan")
        else if (!Validator.validateMinLength(departureTimeTextView, 1))
            Alert.dialog(this, "Mohon masukan tanggal keberangkatan")
        else {
            // Proceed with request
            val context: Context = this
            val jsonParams = API.getJSONParams(context)
            jsonParams.addProperty("content", descriptionEditText.text.toString())
            jsonParams.addProperty("destination", destinationEditText.text.toString())
            jsonParams.addProperty("departure_time", DateUtils.toISOString(departureTime.time))

            val dialog = LoadingDialog(context)
            dialog.show()
            API.preparePostRequest(context, "moments/add", jsonParams)!!.setCallback { _, result ->
                dialog.dismiss()
                API.handleIonResponse(this, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // The transaction runs Moment.fromJSON, so its Realm writes are committed
                        // together.
                        realm.executeTransaction { Moment.fromJSON(response, realm) }
                        Toast.makeText(this@AddMomentTravelActivity,
                                "Berhasil menambahkan moment", Toast.LENGTH_LONG).show()
                        finish()
                    }
                })
            }
        }
    }
}
