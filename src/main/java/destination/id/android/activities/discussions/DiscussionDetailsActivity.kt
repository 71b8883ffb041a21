/*
 * Shows one discussion's chat messages in a list and lets the user post a new one. onCreate loads
 * the discussion from the "id" intent extra (0 when it is absent), reads the current user's id
 * from preferences, draws the list from local data, then calls sync. Both sync and sendIconOnClick
 * show a loading dialog, send a request for this discussion's id, write the JSON reply into Realm
 * inside a transaction and call setupUI again. setupUI rebuilds the adapter from discussion.chats,
 * and the adapter compares each chat's userID with the stored userID to pick one of two row
 * layouts.
 */
package destination.id.android.activities.discussions

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Utils
import destination.id.android.core.Validator
import destination.id.android.models.Chat
import destination.id.android.models.Discussion
import io.realm.Realm
import io.realm.RealmList
import java.text.SimpleDateFormat
import java.util.Locale

class DiscussionDetailsActivity : AppCompatActivity() {
    /**
     * Must be assigned before setupUI, sync or sendIconOnClick run, because all three read it.
     */
    lateinit var discussion : Discussion
    /**
     * The list the adapter reads; it is reassigned on every setupUI call, so binding and
     * getItemCount follow the discussion's current chats.
     */
    lateinit var chats : RealmList<Chat>
    /**
     * Stays 0 until onCreate reads it; onBindViewHolder compares each chat's userID against it.
     */
    var userID : Int = 0

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discussion_details)
        discussion = Discussion.get(intent.getIntExtra("id", 0))
        userID = Preferences(this).getInt("id")
        // setupUI runs before sync so chats already stored locally appear at once; sync redraws
        // the list when the server reply arrives.
        setupUI()
        sync()
    }

    fun sendIconOnClick(view : View) {
        val text = findViewById<EditText>(R.id.valueEditText)
        // When the check fails, an alert is shown and no request or loading dialog is started.
        if (!Validator.validateMinLength(text, 1)) {
            Alert.dialog(this, "Silahkan ketik pesan anda.")
            return
        }

        val params = API.getJSONParams(this)
        params.addProperty("value", text.getText().toString())

        val dialog = LoadingDialog(this)
        dialog.show()
        // The `!!` throws if preparePostRequest returns null. The dialog is dismissed first in the
        // callback, before the response is handled.
        API.preparePostRequest(this, "discussions/add/" + discussion.id, params)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                dialog.dismiss()
                API.handleIonResponse(this@DiscussionDetailsActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // The reply is merged into Realm through Discussion.fromJSON; the setupUI
                        // call below then rebinds the list from discussion.chats.
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                Discussion.fromJSON(response, realm)
                            }
                        })

                        // The field is cleared only inside onSuccess, so the typed text stays in
                        // the field when the response is not handled as a success.
                        text.setText("")

                        setupUI()
                    }
                })
            }
        })
    }

    fun sync() {
        val dialog = LoadingDialog(this)
        dialog.show()
        API.prepareGetRequest(this, "discussions/details/" + discussion.id, API.getJSONParams(this))!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@DiscussionDetailsActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                Discussion.fromJSON(response, realm)
                            }
                        })

                        setupUI()
                    }
                })
            }
        })
    }

    /**
     * Each call attaches a fresh adapter and layout manager instead of notifying the existing
     * adapter, so every visible row is rebound.
     */
    internal fun setupUI() {
        chats = discussion.chats

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setAdapter(RecyclerViewAdapter())

        recyclerView.setLayoutManager(LinearLayoutManager(this))

        recyclerView.setFocusable(false)
    }

    // Adapter
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.chat_item, parent, false)
            return LinearViewHolder(view)
        }

        /**
         * Both layouts are hidden first because holders are recycled. Without this, a holder that
         * last showed an own message could keep layout1 visible when it is reused for another
         * user's message.
         */
        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            val chat = chats.get(position)
            holder.layout1.visibility = View.GONE
            holder.layout2.visibility = View.GONE

            // Own messages use the first layout, messages from others the second
            if (chat.userID == userID) {
                holder.layout1.visibility = View.VISIBLE
                // Locale.US keeps month names in English; a chat created on 5 March at 14:07 shows
                // as "05 Mar, 14:07". A new formatter is built on every bind.
                holder.created1TextView.text = SimpleDateFormat("dd MMM, HH:mm", Locale.US).format(chat.created)
                holder.value1TextView.text = chat.value
            } else {
                holder.layout2.visibility = View.VISIBLE
                holder.created2TextView.text = SimpleDateFormat("dd MMM, HH:mm", Locale.US).format(chat.created)
                holder.value2TextView.text = chat.value
            }
        }

        override fun getItemCount(): Int {
            // Counts the list assigned by the last setupUI call.
            return chats.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var id: Int = 0
            val layout1 : LinearLayout
            val layout2 : LinearLayout
            val created1TextView : TextView
            val created2TextView : TextView
            val value1TextView : TextView
            val value2TextView : TextView

            /**
             * The six views are looked up once per holder and reused on every bind.
             */
            init {
                layout1 = view.findViewById<LinearLayout>(R.id.layout1)
                layout2 = view.findViewById<LinearLayout>(R.id.layout2)
                created1TextView = view.findViewById<TextView>(R.id.created1)
                created2TextView = view.findViewById<TextView>(R.id.created2)
                value1TextView = view.findViewById<TextView>(R.id.value1)
                value2TextView = view.findViewById<TextView>(R.id.value2)
            }
        }
    }
}
