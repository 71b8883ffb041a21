/*
 * Lets the user rate and comment on a spot, food or destination, then posts the review and saves
 * the returned record locally. onCreate reads the "type" and "id" extras, loads the matching model
 * and shows its name and photo, so at most one of the three lateinit fields is set.
 * submitButtonOnClick checks the input and builds a JSON body keyed by that same type. It posts
 * the body to reviews/<type>, and on success writes the response into Realm and finishes with
 * RESULT_OK.
 */
package destination.id.android.activities.reviews

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.facebook.drawee.drawable.ScalingUtils
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Validator
import destination.id.android.models.Destination
import destination.id.android.models.Food
import destination.id.android.models.Spot

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_add_review.*

class AddReviewActivity : LoginRequiredActivity() {

    var type = ""
    lateinit var spot: Spot
    lateinit var food: Food
    lateinit var destination: Destination

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review)

        // The type chosen here drives both the loading below and the branches in
        // submitButtonOnClick, so the field those branches read is the one initialised here.
        type = intent.getStringExtra("type")

        if (type == "spot") {
            // A missing "id" extra falls back to 0.
            spot = Spot.get(intent.getIntExtra("id", 0))

            nameTextView.text = spot.name

            // With no photo URL the image is left unset, so the placeholder configured below is
            // what shows.
            if (!spot.photoURL.isNullOrEmpty()) {
                photo.setImageURI(Uri.parse(spot.photoURL))
            }

        } else if (type == "food") {
            food = Food.get(intent.getIntExtra("id", 0))

            nameTextView.text = food.name

            if (!food.photoURL.isNullOrEmpty()) {
                photo.setImageURI(Uri.parse(food.photoURL))
            }

        } else if (type == "destination") {
            destination = Destination.get(intent.getIntExtra("id", 0))!!

            nameTextView.text = destination.name

            if (!destination.photoURL.isNullOrEmpty()) {
                photo.setImageURI(Uri.parse(destination.photoURL))
            }
        }

        photo.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
        photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

        // Any rating under 5, such as 4.5, shows "Cukup", and only a full 5 shows "Sangat Baik".
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            if (rating < 5) {
                ratingTextView.text = "Cukup"
            } else {
                ratingTextView.text = "Sangat Baik"
            }
        }

    }

    fun submitButtonOnClick(view: View) {

        // toInt truncates, so a half-star rating of 0.5 becomes 0 and is rejected like no rating
        // at all.
        if (ratingBar.rating.toInt() == 0) {
            Alert.dialog(this, "Mohon masukan rating")
            return
        }

        if (!Validator.validateMinLength(commentEditText, 1)) {
            Alert.dialog(this, "Mohon masukan komentar anda")
            return
        }

        val context = this
        val jsonParams = API.getJSONParams(context)
        var endpoint = ""
        // The endpoint string doubles as the JSON key for the item's id, for example {"spot": 12}
        // posted to reviews/spot.
        if (type == "spot") {
            endpoint = "spot"
            jsonParams.addProperty(endpoint, spot.id)
        } else if (type == "food") {
            endpoint = "food"
            jsonParams.addProperty(endpoint, food.id)
        } else if (type == "destination") {
            endpoint = "destination"
            jsonParams.addProperty(endpoint, destination.id)
        }
        jsonParams.addProperty("rating", ratingBar.rating.toInt())
        jsonParams.addProperty("review", commentEditText.text.toString())

        val dialog = LoadingDialog(context)
        dialog.show()

        val future = API.preparePostRequest(context, "reviews/" + endpoint, jsonParams)
        future!!.setCallback { _, response ->
            dialog.dismiss()
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(data: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    // The returned JSON is parsed into the model matching the type inside one
                    // transaction, so the local copy picks up the new review.
                    realm.executeTransaction {
                        if (type == "spot") {
                            Spot.fromJSON(data, realm)
                        } else if (type == "food") {
                            Food.fromJSON(data, realm)
                        }
                        if (type == "destination") {
                            Destination.fromJSON(data, realm)
                        }
                    }

                    // RESULT_OK tells the calling screen that the review was saved.
                    this@AddReviewActivity.setResult(Activity.RESULT_OK)
                    this@AddReviewActivity.finish()
                }
            })
        }
    }

    fun closeLayoutOnClick(view: View) {
        finish()
    }

}
