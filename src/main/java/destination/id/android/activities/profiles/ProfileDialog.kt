/*
 * Shows a small profile card for the user whose id arrives in the "id" extra and lets the
 * signed-in user follow or unfollow them. setupButton decides which button shows by looking in
 * local Realm for an active Follower row for that user. It hides both buttons when the id matches
 * the stored own id. Follow and unfollow post to the server, store the returned follower data in
 * Realm, and rerun setupButton so the buttons match the new state. If the user is not signed in,
 * the login flow is started for a result, and its return also reruns setupButton.
 */
package destination.id.android.activities.profiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.models.Follower
import destination.id.android.models.User

import io.realm.Realm

import kotlinx.android.synthetic.main.profile_dialog.*

class ProfileDialog : AppCompatActivity() {
    // Loaded in onCreate; every other method reads it, so they must not run before onCreate.
    lateinit var user: User
    // Becomes true only when setupButton matches the stored own id, and is passed to the details
    // screen.
    var isMine = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_dialog)

        // A missing extra gives 0, which is passed to User.get as it is.
        user = User.get(this.intent.getIntExtra("id", 0))
        // The placeholder is set first, so it stays visible when the URL is null or empty.
        photo.getHierarchy().setPlaceholderImage(R.mipmap.placeholder_photo)
        if (user.photoURL != null && user.photoURL.length != 0) photo.setImageURI(Uri.parse(user.photoURL))
        nameTextView.text = user.name

        if (user.username == null) {
            usernameTextView.visibility = View.GONE
        } else {
            usernameTextView.text = user.username
        }

        setupButton()
    }

    fun setupButton() {
        val realm = Realm.getDefaultInstance()
        val query = realm.where(Follower::class.java)
        // Only an active row counts. For example, a row for this user with isActive false counts
        // as not followed, so Follow is shown.
        val follower = query.equalTo("user.id", user.id).equalTo("isActive", true).findFirst()
        if (follower == null) {
            followButton.visibility = View.VISIBLE
            unfollowButton.visibility = View.GONE
        } else {
            followButton.visibility = View.GONE
            unfollowButton.visibility = View.VISIBLE
        }
        realm.close()

        val pref = Preferences(this)
        // This check runs after the follow check so that, on one's own profile, both buttons are
        // hidden whatever Realm holds.
        if (user.id == pref.getInt("id")) {
            this.isMine = true
            followButton.visibility = View.GONE
            unfollowButton.visibility = View.GONE
        }
    }

    fun showProfileOnClick(view: View) {
        val intent = Intent(this, ProfileDetailsActivity::class.java)
        intent.putExtra("id", user.id)
        intent.putExtra("isMine", isMine)
        startActivity(intent)
    }
    fun closeOnClick(view: View) = finish()
    fun followButtonOnClick(view: View) {
        submitFollower("followers/add", true)
    }

    fun unfollowButtonOnClick(view: View) {
        submitFollower("followers/remove", false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This runs for any result, including a cancelled login, and rereads Realm and preferences
        // so the buttons reflect any change.
        setupButton()
    }

    fun submitFollower(url: String, follow: Boolean) {
        val context: Context = this

        if (!Session.isAuthenticated(context)) {
            Toast.makeText(context, "Silahkan login terlebih dahulu", Toast.LENGTH_LONG).show()
            // The request code is not checked in onActivityResult.
            startActivityForResult(Intent(context, MobileNumberInputActivity::class.java), 1)
            return
        }

        val params: JsonObject = API.getJSONParams(context)
        // Both endpoints get the viewed user's id, but under different keys: "follower" for add
        // and "id" for remove.
        if (follow) {
            params.addProperty("follower", user.id)
        } else {
            params.addProperty("id", user.id)
        }
        val dialog = LoadingDialog(context)
        dialog.show()
        val future: Future<Response<JsonObject>> = API.preparePostRequest(context, url, params)!!
        future.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // The dialog is dismissed before the response is checked, so it closes on failure
                // too.
                dialog.dismiss()

                API.handleIonResponse(context, response, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                // An unfollow reply carries a "followers" array, while a follow
                                // reply carries a single "follower" object, so each is parsed
                                // differently.
                                if (!follow) {
                                    Follower.fromJSONArray(realm, response.getAsJsonArray("followers"))
                                    Toast.makeText(this@ProfileDialog, "Anda sudah tidak mengikuti " + user.name, Toast.LENGTH_LONG).show()
                                } else {
                                    Follower.fromJSON(response.getAsJsonObject("follower"), realm)
                                    Toast.makeText(this@ProfileDialog, "Berhasil mengikuti " + user.name, Toast.LENGTH_LONG).show()
                                }

                            }
                        })
                        realm.close()

                        // This runs after the transaction commits and the Realm is closed, so the
                        // active-follower query sees the new state.
                        setupButton()
                    }
                })
            }
        })
    }
}
