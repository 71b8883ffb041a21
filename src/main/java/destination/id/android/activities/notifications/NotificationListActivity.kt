/*
 * Shows the signed-in user's notifications from the local Realm store, newest first, and refreshes
 * them from the server each time the screen resumes. onResume first builds the list from whatever
 * is already stored, then sync fetches the "notifications" endpoint under a loading dialog, writes
 * the returned array into Realm inside a transaction and rebuilds the list. The adapter reads the
 * shared notifications field that setupUI assigns, and tapping a row opens the details screen for
 * the item the notification links to.
 */
package destination.id.android.activities.notifications

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback

import destination.id.android.R
import destination.id.android.activities.asks.AskDetailsActivity
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.activities.blogs.BlogDetailsActivity
import destination.id.android.activities.moments.MomentDetailsActivity
import destination.id.android.core.API
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Session
import destination.id.android.core.Utils
import destination.id.android.models.Notification

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class NotificationListActivity : LoginRequiredActivity() {
    /**
     * Reassigned on every setupUI call; the adapter reads it by position at bind time, so it must
     * be set before an adapter is attached.
     */
    lateinit var notifications: RealmResults<Notification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
    }

    override fun onResume() {
        super.onResume()

        // Without a session both steps are skipped and the layout stays as inflated.
        if (Session.isAuthenticated(this)) {
            // Building from stored rows first makes the list visible before the network call
            // returns.
            setupUI()
            sync()
        }
    }

    fun sync() {
        val dialog = LoadingDialog(this)
        dialog.show()
        // The !! throws if prepareGetRequest returns null; the dialog is dismissed before the
        // response is handled, whatever its outcome.
        API.prepareGetRequest(this, "notifications", API.getJSONParams(this))!!.setCallback(FutureCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this@NotificationListActivity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // Only the success path writes, so a failed request leaves the stored
                    // notifications unchanged; the transaction commits the parsed array as one
                    // write.
                    realm.executeTransaction {
                        Notification.fromJSONArray(realm, response.getAsJsonArray("notifications"))
                    }

                    // A fresh adapter is built over a fresh query so newly stored rows appear.
                    setupUI()
                }
            })
        })
    }

    internal fun setupUI() {
        // Sorting by created descending puts the newest notification at position 0.
        notifications = Realm.getDefaultInstance().where(Notification::class.java).findAll().sort("created", Sort.DESCENDING)
        // On a first launch with nothing stored, the empty view shows until sync succeeds and
        // calls setupUI again.
        if (notifications.size == 0) {
            findViewById<View>(R.id.emptyLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false

            findViewById<View>(R.id.emptyLayout).visibility = View.GONE
            findViewById<View>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.notification_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            val notification = notifications[position]
            holder.notification = notification
            holder.titleTextView.text = notification.title
            holder.createdTextView.text = DateUtils.toDisplayString(notification.created)
        }

        override fun getItemCount(): Int {
            return notifications.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val titleTextView: TextView
            val createdTextView: TextView

            /**
             * Assigned in onBindViewHolder, which runs before the row can be tapped.
             */
            lateinit var notification: Notification

            init {
                titleTextView = view.findViewById<TextView>(R.id.title)
                createdTextView = view.findViewById<TextView>(R.id.created)
                view.setOnClickListener(this)
            }

            /**
             * Links are checked in the order ask, moment, blog, so if several are set only the
             * first non-null one opens; if none is set the tap does nothing. The linked item's id
             * travels as the "id" extra.
             */
            override fun onClick(view: View) {
                if (notification.ask != null) {
                    val intent = Intent(this@NotificationListActivity, AskDetailsActivity::class.java)
                    intent.putExtra("id", notification.ask!!.id)
                    startActivity(intent)
                } else if (notification.moment != null) {
                    val intent = Intent(this@NotificationListActivity, MomentDetailsActivity::class.java)
                    intent.putExtra("id", notification.moment!!.id)
                    startActivity(intent)
                } else if (notification.blog != null) {
                    val intent = Intent(this@NotificationListActivity, BlogDetailsActivity::class.java)
                    intent.putExtra("id", notification.blog!!.id)
                    startActivity(intent)
                }
            }
        }
    }
}
