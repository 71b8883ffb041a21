/*
 * Lets the user write a message to another user and posts it to the server as a new discussion.
 * onCreate loads the User by the "id" extra, which falls back to 0 when absent, and shows that
 * user's photo and name. submitOnClick refuses an empty message with an alert. Otherwise it posts
 * the text, the user's own id from Preferences and the other user's id to "discussions/add". On
 * success it stores the returned discussion in Realm, closes and shows a toast.
 */
package destination.id.android.activities.discussions

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Validator
import destination.id.android.models.Discussion
import destination.id.android.models.User

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_chat_dialog.*

class ChatDialog : AppCompatActivity() {
    lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_dialog)

        user = User.get(intent.getIntExtra("id", 0))

        // The placeholder is set first, so it stays visible when the user has no photo URL.
        photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
        if(!user.photoURL.isNullOrEmpty())
            photo.setImageURI(Uri.parse(user.photoURL))
        nameTextView.text = user.name
    }

    fun closeOnClick(view: View) {
        finish()
    }

    fun submitOnClick(view: View) {
        // A minimum length of 1 means only an empty field is rejected, and then no request is
        // sent.
        if(!Validator.validateMinLength(valueEditText, 1)) {
            Alert.dialog(this, "Silahkan ketik pesan anda.")
            return
        }

        var params = API.getJSONParams(this)
        params.addProperty("last_message", valueEditText.text.toString())
        // The sender id comes from the stored "id" preference and the receiver id from the user
        // loaded in onCreate.
        params.addProperty("user1", Preferences(this).getInt("id"))
        params.addProperty("user2", user.id)

        var dialog = LoadingDialog(this)
        dialog.show()
        var future = API.preparePostRequest(this, "discussions/add", params)
        future!!.setCallback { e, response ->
            dialog.dismiss()
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    var realm = Realm.getDefaultInstance()
                    realm.executeTransaction{
                        // The whole response object is passed to Discussion.fromJSON inside the
                        // transaction.
                        Discussion.fromJSON(response, realm)
                    }
                    finish()
                    // this@ChatDialog is needed because plain this here refers to the anonymous
                    // handler.
                    Toast.makeText(this@ChatDialog, "Pesan berhasil dikirim", Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
