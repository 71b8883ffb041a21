/*
 * Shows the signed-in user's follower history as a list read from the local Realm store and
 * refreshed from the server. On each resume, if the session is authenticated, setupUI builds the
 * list from the stored FollowerLog rows and syncLogs then fetches "followers/logs";
 * pull-to-refresh calls syncLogs as well. A successful sync writes the returned array into Realm
 * in one transaction and calls setupUI again, so a fresh adapter reads the updated newest-first
 * results. The adapter reads the shared logs field, and tapping a row's photo opens ProfileDialog
 * for that row's user.
 */
package destination.id.android.activities.profiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Session
import destination.id.android.core.Utils
import destination.id.android.models.FollowerLog
import destination.id.android.models.User

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_follower_history.*

class FollowerHistoryActivity : LoginRequiredActivity() {
    // Set only by setupUI, which must run before the adapter asks for items, because reading this
    // lateinit field while unset throws.
    lateinit var logs: RealmResults<FollowerLog>

    fun closeLayoutOnClick(view: View) = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follower_history)

        swipeRefreshLayout.setOnRefreshListener( object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner stays on until onCompleted turns it off, which happens whether the
                // request fails or succeeds.
                swipeRefreshLayout.setRefreshing(true)
                syncLogs()
            }
        })
    }

    fun setupUI() {
        // Sorted by created, descending, so the newest log is at position 0. Each call replaces
        // both this query and the adapter, so every row is bound again from scratch.
        logs = Realm.getDefaultInstance()
                .where(FollowerLog::class.java)
                .findAllSorted("created", Sort.DESCENDING)

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    override fun onResume() {
        super.onResume()

        // When the session is not authenticated, logs stays unset and no adapter is attached.
        if (Session.isAuthenticated(this)) {
            setupUI()
            syncLogs()
        }
    }

    fun syncLogs() {
        val context: Context = this

        // The dialog is shown on every sync, so a pull-to-refresh shows it together with the swipe
        // spinner.
        val dialog = LoadingDialog(context)
        dialog.show()

        val params: JsonObject = API.getJSONParams(context)
        // The !! throws if prepareGetRequest returns null.
        val future: Future<Response<JsonObject>> = API.prepareGetRequest(context, "followers/logs", params)!!
        future.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // The spinner and dialog are cleared before the response is checked, so they close
                // on failure too; only onSuccess changes stored data.
                swipeRefreshLayout.setRefreshing(false)
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, response, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                FollowerLog.fromJSONArray(realm, response.getAsJsonArray("follower_logs"))
                            }
                        })
                        realm.close()

                        // The list is rebuilt after the write so the newly stored rows appear.
                        setupUI()
                    }
                })
            }
        })
    }

    val key = "follower-log"

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerHistoryActivity.RecyclerViewAdapter.LinearViewHolder {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.follower_history_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: FollowerHistoryActivity.RecyclerViewAdapter.LinearViewHolder, position: Int) {
            // The position indexes the live results in the same newest-first order that
            // getItemCount counts.
            val log = logs.get(position)
            val user = log.user

            // The click listener is created once per holder, so it reads this field to open
            // whichever user is currently bound to a recycled row.
            holder.userId = user.id

            // A null or empty URL clears the image, so a recycled row does not keep the previous
            // user's photo and the placeholder shows instead.
            if (user.photoURL != null && user.photoURL.length != 0) holder.photo.setImageURI(Uri.parse(user.photoURL))
            else holder.photo.setImageURI(null as Uri?)
            holder.photo.getHierarchy().setPlaceholderImage(R.mipmap.placeholder_photo)

            // Log type: 1 = you followed the user, 2 = the user followed you, 3 = you stopped following the user
            var s = ""
            if (log.type == 1) {
                s = "Anda telah memulai mengikuti <b>Momen</b> dari <b>"+user.name+"</b>"
            } else if (log.type == 2)  {
                s = "<b>"+user.name+"</b> mulai mengikuti <b>Momen</b> Anda"
            } else if (log.type == 3) {
                s = "Anda <b>berhenti</b> mengikuti <b>Momen</b> dari <b>"+user.name+"</b>"
            }

            // fromHtml renders the <b> tags as bold. A type other than 1, 2 or 3 leaves s empty,
            // so the row text is blank.
            holder.detailsTextView.setText(Html.fromHtml(s))
        }

        override fun getItemCount(): Int {
            return this@FollowerHistoryActivity.logs.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var id: Int = 0
            var userId: Int = 0
            val photo: SimpleDraweeView = view.findViewById<SimpleDraweeView>(R.id.photo)
            val detailsTextView: TextView = view.findViewById<TextView>(R.id.details)

            init {
                this.photo.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(this@FollowerHistoryActivity, ProfileDialog::class.java)
                        // ProfileDialog reads this id with a default of 0.
                        intent.putExtra("id", userId)
                        startActivity(intent)
                    }
                })
            }
        }
    }
}
