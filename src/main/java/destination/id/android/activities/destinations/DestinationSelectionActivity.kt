/*
 * Shows the destinations stored in Realm, sorted by name, refreshes them from the server, and
 * returns the tapped destination's id as this activity's result. onCreate fills the list from the
 * local Realm data first, then syncDestinations fetches "destinations" and writes them in a
 * transaction. It then calls setupUI again so a fresh query and a new adapter show the stored
 * rows. The adapter reads the shared destinations field by position, and each row holder keeps its
 * id for the result intent under the "id" key.
 */
package destination.id.android.activities.destinations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils
import destination.id.android.models.Destination

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_destination_selection.*

class DestinationSelectionActivity : AppCompatActivity() {
    // Reassigned on every setupUI call, and the adapter reads it by index, so it must be set
    // before an adapter is attached.
    lateinit var destinations: RealmResults<Destination>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destination_selection)

        setupUI()
        // setupUI runs first, so the locally stored list is visible while the request is pending.
        syncDestinations()
    }

    fun setupUI() {
        // On each call the query runs again and the adapter is replaced, so the list shows
        // whatever Realm holds at that moment.
        destinations = Realm.getDefaultInstance().where(Destination::class.java).findAll().sort("name")
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun syncDestinations() {
        var dialog = LoadingDialog(this)
        dialog.show()
        var future = API.prepareGetRequest(this, "destinations", API.getJSONParams(this))
        future!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Store the fetched destinations, then rebuild the list from Realm
                    var realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Destination.fromJSONArray(realm, response.getAsJsonArray("destinations"), true)
                    }
                    // The transaction has already committed here, so the query that setupUI runs
                    // on the default instance sees the new rows.
                    realm.close()
                    setupUI()
                }
            })
        }
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.destination_selection_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val destination = destinations[position]!!
            holder.id = destination.id
            holder.nameTextView.text = destination.name
        }

        override fun getItemCount(): Int {
            // The row count follows the current query results, so it matches the indexes that
            // onBindViewHolder reads.
            return destinations.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Starts at 0 until the first bind. A recycled holder is overwritten on each bind, so
             * a click returns the id of the row it currently shows.
             */
            var id: Int = 0
            val nameTextView: TextView = view.findViewById(R.id.name)

            init {
                view.setOnClickListener(this)
            }

            // Returns the chosen destination id to the calling activity
            override fun onClick(view: View) {
                var intent = Intent()
                intent.putExtra("id", id)
                // The caller receives RESULT_OK with the id under the "id" extra, and finish then
                // closes the picker.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
