/*
 * Shows one moment that is read through Moment.get using the "id" extra. It refreshes the moment
 * from the server when it has no photos or no reviews, when Sync reports a refresh is due, or when
 * the user pulls to refresh. Fetching details, toggling a like and posting a comment each finish
 * by calling setupUI. setupUI redraws the whole screen from the moment and looks up the user's
 * like record in Realm again. The like field keeps the result of the last setupUI, and the like
 * toggle reads it to choose between adding and removing.
 */
package destination.id.android.activities.moments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.adapters.CommentAdapter
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.Constant
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Session
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.core.Validator
import destination.id.android.models.Like
import destination.id.android.models.Moment

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_moment_details.*

class MomentDetailsActivity : AppCompatActivity() {
    // Null means no local Like row matched this moment at the last setupUI; it picks both the like
    // endpoint and the label colour.
    var like: Like? = null

    // Assigned in onCreate before anything reads it; every later method works on this same
    // reference.
    lateinit var moment: Moment

    // Sync key for this moment, for example "moment:12" for id 12, used to check and record the
    // last sync time.
    var key: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_details)

        // A missing extra gives id 0, and if Moment.get returns null the !! throws before the
        // screen is built.
        moment = Moment.get(intent.getIntExtra("id", 0))!!
        key = "moment:" + moment.id

        setupUI()

        swipeRefreshLayout.setOnRefreshListener {
            // Keeps the spinner visible until syncMoment's callback clears it.
            swipeRefreshLayout.isRefreshing = true
            syncMoment()
        }

        // all three checks are evaluated, so the sync state is always queried
        if (((moment.photos.size == 0) or (moment.reviews.size == 0)) or Sync.isNeeded(this, key, 60)) {
            syncMoment()
        }
    }

    fun userPhotoOnClick(view: View) {
        val intent = Intent(this, ProfileDialog::class.java)
        intent.putExtra("id", moment.user.id)
        // Request code 1; onActivityResult redraws for any code or result.
        startActivityForResult(intent, 1)
    }

    fun sendIconOnClick(view: View) {
        // Signed-out users are sent to login and the comment is not sent.
        if (!Session.isAuthenticated(this)) {
            Toast.makeText(this, "Silahkan login terlebih dahulu.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MobileNumberInputActivity::class.java))
        } else if (!Validator.validateMinLength(commentEditText, 1)) {
            Alert.dialog(this, "Mohon masukan komentar anda")
        } else {
            val comment : String = commentEditText.text.toString()

            // The field is cleared only in onFinish, so the text stays in place until the request
            // has completed.
            Utils.addComment(this, comment, moment.id, "moment",object :  Utils.responseHandler {
                override fun onFinish() {
                    setupUI()
                    commentEditText.setText("")
                }
            })
        }
    }

    fun likedTextViewOnClick(view: View) {
        val progressDialog = LoadingDialog(this)
        progressDialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("moment", moment.id)

        // Uses the like state from the last setupUI, for example moment 12 already liked gives
        // "likes/12/remove-moment".
        val url = if (like != null) "likes/" + moment.id + "/remove-moment" else "likes/moment"

        API.preparePostRequest(this, url, params)!!
                .setCallback(object : FutureCallback<Response<JsonObject>> {
                    override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                        // The dialog is dismissed before the response is handled, so it closes
                        // whether the request succeeds or fails.
                        Utils.dismissDialog(progressDialog)
                        API.handleIonResponse(this@MomentDetailsActivity, response, object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                val realm = Realm.getDefaultInstance()
                                realm.executeTransaction {
                                    // The count comes from the server reply rather than being
                                    // adjusted locally.
                                    moment.totalLiked = response.get("totalLiked").asInt

                                    realm.copyToRealmOrUpdate(moment)

                                    // Mirrors the toggle locally by deleting the existing Like row
                                    // or creating one through Like.fromJSON.
                                    if (like != null) {
                                        val result = realm.where(Like::class.java)
                                                .equalTo("objectID", moment.id)
                                                .equalTo("type", Constant.MOMENT_TYPE_CODE)
                                                .findFirst()
                                        // Throws if the row is gone even though like was non-null
                                        // at the last setupUI.
                                        result!!.deleteFromRealm()
                                    } else {
                                        Like.fromJSON(realm, moment.id, Constant.MOMENT_TYPE_CODE)
                                    }
                                }

                                // Rereads like, which flips the label colour and the endpoint the
                                // next tap will use.
                                setupUI()
                            }
                        })
                    }
                })
    }

    fun syncMoment() {
        API.prepareGetRequest(this, "moments/" + moment.id + "/details", API.getJSONParams(this))!!
                .setCallback(object : FutureCallback<Response<JsonObject>> {
                    override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                        // Stops the refresh spinner whatever the outcome.
                        swipeRefreshLayout.isRefreshing = false

                        API.handleIonResponse(this@MomentDetailsActivity, response, object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                val realm = Realm.getDefaultInstance()
                                realm.executeTransaction {
                                    Moment.fromJSON(response, realm)
                                    // Reached only if Moment.fromJSON returns without throwing, so
                                    // a failed save leaves the previous sync time in place.
                                    Sync.setSyncTime(this@MomentDetailsActivity, key)
                                }
                                realm.close()

                                setupUI()
                            }
                        })
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Redraws after the profile dialog returns.
        setupUI()
    }

    fun setupUI() {
        val destination = moment.destination

        // When a moment has a destination, the destination and departure time are shown instead of
        // the photo, and departureTime must then be non-null.
        if(!destination.isNullOrBlank()) {
            photo.visibility = View.GONE
            destinationLayout.visibility =  View.VISIBLE

            destinationTextView.text = moment.destination
            departureTimeTextView.text = DateUtils.toDisplayString(moment.departureTime!!)
        } else  {
            photo.visibility = View.VISIBLE
            destinationLayout.visibility = View.GONE

            // Photos that are not synced yet leave the photo empty until the sync rebuilds it.
            val url = moment.photos.firstOrNull()?.photoURL

            if (!url.isNullOrEmpty()) {
                Glide
                        .with(this)
                        .load(url)
                        .into(photo)
            }
        }

        val photoURL = moment.user.photoURL
        if (!photoURL.isNullOrEmpty())
            userPhoto.setImageURI(Uri.parse(moment.user.photoURL))

        // Placeholder for the user photo.
        userPhoto.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

        nameTextView.text = moment.user.name
        contentTextView.text = moment.content
        createdTextView.text = DateUtils.toDisplayString(moment.created!!)
        // For example, totalLiked 3 shows "Liked (3)".
        likedTextView.text = "Liked (${moment.totalLiked})"
        commentTextView.text = "Comments (${moment.totalReviews})"

        // Matches on moment id and the moment type code, the same filter used when removing a
        // like.
        like = Realm.getDefaultInstance().where(Like::class.java)
                .equalTo("objectID", moment.id)
                .equalTo("type", Constant.MOMENT_TYPE_CODE)
                .findFirst()

        if (like == null) {
            likedTextView.setTextColor(ContextCompat.getColor(this, R.color.mediumGray))
        } else {
            likedTextView.setTextColor(ContextCompat.getColor(this, R.color.orange))
        }

        // A new adapter and layout manager are set on every redraw, so the list is rebuilt from
        // moment.reviews each time.
        recyclerView.adapter = CommentAdapter(this, moment.reviews)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }
}
