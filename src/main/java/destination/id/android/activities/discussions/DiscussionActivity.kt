/*
 * Lists the signed-in user's discussions from the local Realm store, newest first, and opens a
 * discussion or a user's profile on tap. Each resume with an authenticated session shows what is
 * already stored, then requests the "discussions" endpoint. On success it writes the response into
 * Realm inside a transaction and rebuilds the list. The adapter reads the shared discussions
 * field, so setupUI must assign it before any row is bound.
 */
package destination.id.android.activities.discussions

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.core.API
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Session
import destination.id.android.core.Utils
import destination.id.android.models.Discussion

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class DiscussionActivity : LoginRequiredActivity() {

    /**
     * Assigned only in setupUI, and getItemCount and onBindViewHolder both read it, so the adapter
     * must not be attached before the first setupUI call.
     */
    lateinit var discussions: RealmResults<Discussion>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discussion)
    }

    override fun onResume() {
        super.onResume()
        // Without an authenticated session neither the stored list nor the network request is
        // loaded.
        if (Session.isAuthenticated(this)) {
            setupUI()
            sync()
        }
    }

    fun sync() {
        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.prepareGetRequest(this, "discussions", API.getJSONParams(this))
        // The callback first dismisses the loading dialog, whatever the outcome, and only then
        // passes the response to the handler, so the dialog closes on failure too.
        future!!.setCallback { _, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // This instance serves only the write and is closed straight after; setupUI
                    // opens its own instance for reading.
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The parsed discussions are stored within executeTransaction, so Realm
                        // applies them as one write.
                        Discussion.fromJSONArray(realm, response.getAsJsonArray("discussions"))
                    }
                    realm.close()
                    // Rebuilding after the write lets the new rows and their fresh lastUpdated
                    // order show at once.
                    setupUI()
                }
            })
        }
    }

    fun setupUI() {
        discussions = Realm.getDefaultInstance()
                .where(Discussion::class.java)
                .findAll()
                .sort("lastUpdated", Sort.DESCENDING)
        // With no stored discussions, the empty layout replaces the list and no adapter is
        // attached.
        if (discussions.size == 0) {
            val emptyLayout = findViewById<LinearLayout>(R.id.emptyLayout)
            emptyLayout.visibility = View.VISIBLE
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.visibility = View.GONE
        } else {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            // Each call attaches a new adapter over the current sorted results.
            recyclerView.adapter = RecyclerViewAdapter()
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.isFocusable = false
            val emptyLayout = findViewById<LinearLayout>(R.id.emptyLayout)
            emptyLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            /**
             * Holds the bound discussion's id for onClick and stays 0 until onBindViewHolder sets
             * it.
             */
            var id: Int = 0
            val photo: SimpleDraweeView
            val nameTextView: TextView
            val lastMessageTextView: TextView
            val lastUpdatedTextView: TextView

            init {
                photo = view.findViewById(R.id.photo) as SimpleDraweeView
                nameTextView = view.findViewById(R.id.name) as TextView
                lastMessageTextView = view.findViewById(R.id.last_message) as TextView
                lastUpdatedTextView = view.findViewById(R.id.last_updated) as TextView

                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@DiscussionActivity, DiscussionDetailsActivity::class.java)
                // The row tap passes the discussion id under the key "id".
                intent.putExtra("id", this.id)
                this@DiscussionActivity.startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.discussion_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            // The position indexes the sorted results, so row order follows lastUpdated.
            val discussion = discussions[position]
            holder.id = discussion.id

            holder.nameTextView.text = discussion.user.name

            val user = discussion.user
            // The URL is set only when it is non-null and non-empty.
            if (user.photoURL != null && user.photoURL.length != 0) {
                holder.photo.setImageURI(user.photoURL)
            }
            // A tap on the photo opens the profile of the discussion's user, not the discussion,
            // and passes the user id under "id".
            holder.photo.setOnClickListener { _ ->
                val intent = Intent(this@DiscussionActivity, ProfileDialog::class.java)
                intent.putExtra("id", user.id)
                startActivity(intent)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

            holder.lastMessageTextView.text = discussion.lastMessage

            holder.lastUpdatedTextView.text = DateUtils.toDisplayString(discussion.lastUpdated)
        }

        override fun getItemCount(): Int {
            return discussions.size
        }
    }
}
