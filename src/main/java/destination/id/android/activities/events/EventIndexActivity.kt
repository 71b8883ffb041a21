/*
 * Shows a searchable list of one destination's events, read from the local Realm database and
 * refreshed from the server. onCreate reads the destination id and builds the list through
 * setupUI. It then wires search text changes and the keyboard action back to setupUI, and
 * pull-to-refresh to syncEvents. syncEvents fetches events over the API, stores them and the sync
 * time in one Realm transaction, then rebuilds the list. The events field is shared: setupUI
 * reassigns it and the adapter reads it for every row, so setupUI must run before anything reads
 * it.
 */
package destination.id.android.activities.events

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Event

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

class EventIndexActivity : AppCompatActivity() {

    /**
     * Taken from the "destinationID" extra; stays 0 when the extra is absent, and the query then
     * filters on destinationID 0.
     */
    var destinationID = 0
    /**
     * Reassigned by every setupUI call; reading it before the first setupUI throws because it is
     * lateinit.
     */
    lateinit var events: RealmResults<Event>
    /**
     * Name under which Sync records and checks this list's last sync time.
     */
    val key = "events"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_index)

        destinationID = intent.getIntExtra("destinationID", 0)

        // Build UI
        setupUI("")

        // Refresh the list whenever the search text changes.
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val searchEditText = findViewById<EditText>(R.id.searchEditText)
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<EditText>(R.id.searchEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val searchEditText = findViewById<EditText>(R.id.searchEditText)
                setupUI(searchEditText.text.toString())
                return false
            }
        })

        // Sync data on pull to refresh
        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                syncEvents()
            }
        })

        // Sync data from API if necessary
        if ((events.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncEvents()
        }
    }

    fun syncEvents() {
        // The dialog appears only on a first load with an empty list; pull-to-refresh shows the
        // swipe spinner instead. The flag is captured so the callback dismisses exactly the dialog
        // that was shown.
        val shouldDisplayDialog = events.size == 0
        val dialog = LoadingDialog(this)

        if (shouldDisplayDialog) {
            dialog.show()
        }

        val jo = API.getJSONParams(this)

        val future = API.prepareGetRequest(this, "events/" + destinationID, jo)
        // The spinner and dialog are reset before the response is inspected, so they are cleared
        // whether handleIonResponse takes the success path or not.
        future!!.setCallback { _, response ->
            findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            if (shouldDisplayDialog) {
                Utils.dismissDialog(dialog)
            }

            API.handleIonResponse(this@EventIndexActivity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // Storing the events and the sync time in one transaction means the sync time
                    // is recorded only together with the imported data.
                    realm.executeTransaction {
                        Event.fromJSONArray(realm, response.getAsJsonArray("events"))
                        Sync.setSyncTime(this@EventIndexActivity, key)
                    }
                    setupUI("")
                    // If the server also returned no events for this destination, the user is told
                    // and the screen closes.
                    if (events.size == 0) {
                        Toast.makeText(this@EventIndexActivity, "Belum ada data Event", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            })

        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).destroyDrawingCache()
        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).clearAnimation()
    }

    /**
     * Rebuilds the list from Realm: only active events of this destination, sorted by name. The
     * search filter applies only above two characters, so "ab" shows everything while "abc" keeps
     * events whose name or address contains it, ignoring case.
     */
    fun setupUI(name: String) {
        val realm = Realm.getDefaultInstance()

        var query = realm.where(Event::class.java).equalTo("isActive", true).equalTo("destinationID", destinationID)

        if (name.length > 2) {
            query = query.beginGroup().contains("name", name, Case.INSENSITIVE).or()
                .contains("address", name, Case.INSENSITIVE).endGroup()
        }

        events = query.findAllSorted("name")
        // A new adapter is set on every call, so the list is redrawn from the fresh events
        // results.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.event_item, parent, false)
            return LinearViewHolder(v)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            // Rows map one to one onto the current events results by position.
            val event: Event = events[position]
            holder.id = event.id

            if (!event.photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(event.photoURL))
            } else {
                // Clearing the image when there is no URL keeps a recycled row from showing the
                // previous event's photo.
                holder.photo.setImageURI(null as Uri?)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = event.name
        }

        override fun getItemCount(): Int {
            return events.size
        }

        inner class LinearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            val photo = itemView.findViewById<SimpleDraweeView>(R.id.photo)!!
            val nameTextView = itemView.findViewById<TextView>(R.id.name)!!
            /**
             * Set on every bind, so a click always opens the event currently shown in this row.
             */
            var id = 0

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val intent = Intent(this@EventIndexActivity, EventDetailsActivity::class.java)
                // The details screen receives the event id under the "id" extra.
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }
}
