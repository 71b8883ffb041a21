/*
 * Lets a logged-in user write a question, optionally attach a destination chosen in a separate
 * selection screen, and post it to the server. destinationOnClick opens the picker, and
 * onActivityResult loads the picked Destination into the `destination` field and shows its name.
 * submitButtonOnClick reads that same field, builds the request body, shows a loading dialog and
 * posts to "asks/add". On success it writes the returned ask into Realm, sets RESULT_OK and
 * finishes. The two paths share only `destination`, so a pick made before submitting is sent with
 * the question.
 */
package destination.id.android.activities.asks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.activities.destinations.DestinationSelectionActivity
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Validator
import destination.id.android.models.Destination
import destination.id.android.models.Ask

import io.realm.Realm

class AddAskActivity : LoginRequiredActivity() {

    /**
     * Null until a pick succeeds; while it is null the request body has no "destination" key.
     */
    var destination: Destination? = null

    /**
     * Request code sent with the picker launch; onActivityResult accepts a result only when it
     * comes back with this same value.
     */
    var DESTINATION: Int = 13

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ask)
    }


    fun destinationOnClick(view: View){
        val intent: Intent = Intent(this, DestinationSelectionActivity::class.java)
        startActivityForResult(intent, DESTINATION)
    }

    /**
     * Anything in the question field passes, since the minimum length is 1; an empty field shows
     * an alert and sends nothing.
     */
    fun submitButtonOnClick(view: View) {
        if (!Validator.validateMinLength(findViewById<EditText>(R.id.questionEditText), 1)) {
            Alert.dialog(this, "Mohon isi pertanyaan anda")
        } else {
            val activity: Context = this
            val json: JsonObject = API.getJSONParams(activity)

            json.addProperty("question", findViewById<EditText>(R.id.questionEditText).text.toString())

            // Only a picked destination adds its id to the body, so posting with no destination is
            // allowed.
            if (destination != null)
                json.addProperty("destination", destination?.id)
            val dialog: LoadingDialog = LoadingDialog(activity)

            dialog.show()

            val request: Future<Response<JsonObject>>? = API.preparePostRequest(activity, "asks/add", json)

            // The `!!` throws here if preparePostRequest returned null, before any callback is
            // set.
            request!!.setCallback(object : com.koushikdutta.async.future.FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {

                    // The dialog is dismissed before the response is handled, so it closes on
                    // failure as well as on success.
                    dialog.dismiss()

                    API.handleIonResponse(this@AddAskActivity, result, object : API.responseHandler {
                        override fun onSuccess(result: JsonObject) {
                            var realm: Realm = Realm.getDefaultInstance()
                            // Ask.fromJSON writes inside executeTransaction because Realm allows
                            // writes only in a transaction; the instance is closed after the
                            // transaction ends.
                            realm.executeTransaction {
                                Ask.fromJSON(result, realm)
                                Toast.makeText(this@AddAskActivity, "Pertanyaan berhasil di post", Toast.LENGTH_LONG).show()
                            }
                            realm.close()
                            // The caller gets RESULT_OK, although AllAskActivity rebuilds its list
                            // whatever the result code is.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })

                }

            })
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves any earlier destination and its label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DESTINATION) {
                // The `!!` throws if the result has no Intent; a missing "id" extra falls back to
                // 0.
                destination = Destination.get(data!!.getIntExtra("id", 0))
                // The label animates only while the text view is still empty, so only the first
                // pick animates and later picks just replace the name.
                if (findViewById<TextView>(R.id.destinationTextView).text.toString().length == 0) {
                    findViewById<TextView>(R.id.destinationLabel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
                }
                findViewById<TextView>(R.id.destinationTextView).text = destination!!.name.toString()
                findViewById<TextView>(R.id.destinationTextView).visibility = View.VISIBLE
            }
        }
    }

}
