/*
 * Shows the active spots of one destination from the local Realm store, filtered by a search box
 * and refreshable from the server. onCreate reads the destination id, builds the list with
 * setupUI, then calls syncSpots if nothing is cached or Sync.isNeeded reports the key due.
 * syncSpots writes the server's JSON into Realm with the sync time and rebuilds the list. The
 * adapter reads the shared spots field directly, and tapping a row opens SpotDetailsActivity with
 * that spot's id.
 */
package destination.id.android.activities.spots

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
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Spot

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_spot_index.*

public class SpotIndexActivity : AppCompatActivity() {

    // Replaced on every setupUI call and read by both the adapter and syncSpots, so it must be
    // assigned before either runs.
    lateinit var spots: RealmResults<Spot>
    // Key under which Sync stores and checks the last sync time for this list.
    val key = "spots"
    var destinationID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spot_index)
        // Falls back to 0 when the intent has no extra, and 0 is then used in both the query and
        // the request path.
        destinationID = intent.getIntExtra("destinationID", 0)
        // Must run before the sync check below, which reads spots.
        setupUI("")
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit re-runs the query and installs a new adapter.
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                setupUI(searchEditText.text.toString())
                // Returning false leaves the editor's default action handling in place.
                return false
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncSpots()
            }
        })
        // Sync when nothing is cached yet or the cached data is stale
        val isEmpty = spots.size == 0
        val needSync = Sync.isNeeded(this, key, 60)
        if (isEmpty || needSync) {
            syncSpots()
        }
    }

    fun syncSpots() {
        // Captured before the request, so the dialog is dismissed only when it was actually shown.
        val isEmpty = spots.size == 0
        val loadingDialog = LoadingDialog(this)
        if (isEmpty) {
            loadingDialog.show()
        }
        // The destination id goes into the path, e.g. 5 gives spots/5.
        val future = API.prepareGetRequest(this, "spots/$destinationID" , API.getJSONParams(this))
        // The !! throws if prepareGetRequest returned null.
        future!!.setCallback { _, response ->
            swipeRefreshLayout.isRefreshing = false
            if (isEmpty) {
                Utils.dismissDialog(loadingDialog)
            }
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The sync time is saved in the same transaction as the spots, so it is
                    // recorded only together with the data.
                    realm.executeTransaction {
                        Spot.fromJSONArray(realm, response.getAsJsonArray("spots"))
                        Sync.setSyncTime(this@SpotIndexActivity, key)
                    }
                    // Rebuilds with no filter, even if the search box still holds text.
                    setupUI("")
                    // An empty result after a successful sync shows a toast and closes the screen.
                    if (spots.size == 0) {
                        Toast.makeText(this@SpotIndexActivity, "Belum ada data Wisata", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the spinner so it is not left showing after a pause during a request.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    fun setupUI(searchText: String) {
        val realm = Realm.getDefaultInstance()
        var query = realm.where(Spot::class.java).equalTo("isActive", true).equalTo("destinationID", destinationID)
        // Search applies only from three characters: "ba" lists every active spot of the
        // destination, while "bal" keeps those whose name or address contains it in any case. The
        // group keeps the OR from loosening the two equalTo conditions.
        if (searchText.length > 2) {
            query = query.beginGroup().contains("name", searchText, Case.INSENSITIVE).or().contains("address", searchText, Case.INSENSITIVE).endGroup()
        }
        spots = query.findAllSorted("name")
        // A fresh adapter is set on every query instead of notifying the old one.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    inner class RecyclerViewAdapter() : RecyclerView.Adapter<SpotIndexActivity.RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.spot_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            val spot = spots[position]
            holder.id = spot.id
            // A null or empty URL clears the image, so a recycled row does not keep another spot's
            // photo.
            if (spot.photoURL != null && spot.photoURL!!.length != 0) {
                holder.photo.setImageURI(Uri.parse(spot.photoURL))
            } else {
                holder.photo.setImageURI(null as Uri?)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = spot.name
        }

        override fun getItemCount(): Int {
            return spots.size
        }


        inner class LinearViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
            val photo: SimpleDraweeView
            val nameTextView: TextView
            /**
             * Set on each bind and sent as the "id" extra when the row is tapped.
             */
            var id = 0

            constructor(view: View) : super(view) {
                photo = view.findViewById(R.id.photo) as SimpleDraweeView
                nameTextView = view.findViewById(R.id.name) as TextView
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@SpotIndexActivity, SpotDetailsActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }
}
