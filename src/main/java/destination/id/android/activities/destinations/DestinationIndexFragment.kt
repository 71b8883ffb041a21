/*
 * Shows a searchable two-column grid of active destinations read from Realm, with an
 * auto-scrolling photo carousel above it. setupUI re-runs the Realm query and installs a fresh
 * adapter. It runs on creation, on every text change or editor action in the search box, and after
 * a successful sync. syncDestinations fetches from the API, writes the results into Realm inside a
 * transaction, records the sync time under key, then refreshes the grid. The carousel's runnable
 * is posted in onResume and removed in onPause. fragmentContext comes from onAttach and is forced
 * non-null in several places.
 */
package destination.id.android.activities.destinations

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.API
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Destination

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

class DestinationIndexFragment : Fragment() {
    /**
     * Name of the sync entry passed to both Sync.isNeeded and Sync.setSyncTime.
     */
    val key = "destinations"
    /**
     * Shared with the carousel runnable: onResume posts it and onPause removes it.
     */
    val handler = Handler()

    lateinit var searchEditText: EditText
    var fragmentContext: Context? = null
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: CustomSwipeRefreshLayout
    /**
     * Replaced on every setupUI call; the grid adapter reads it directly, so grid positions follow
     * the current sorted, filtered results.
     */
    lateinit var destinations: RealmResults<Destination>
    lateinit var runnable: Runnable
    lateinit var circleIndicator: CircleIndicator
    lateinit var viewPager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.destination_index_fragment, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        searchEditText = view.findViewById<EditText>(R.id.search)
        viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        circleIndicator = view.findViewById<CircleIndicator>(R.id.indicator)

        // Must run before the carousel loop below because it initializes destinations; an empty
        // search string lists every active destination.
        setupUI("")

        val photoURLs = ArrayList<String>()
        // Takes up to five photo URLs in name order, skipping destinations whose photos is null or
        // whose photoURL is empty; if only three qualify, the carousel gets three pages.
        for (destination in destinations) {
            if (photoURLs.size == 5) {
                break
            }

            if (destination.photos == null) {
                continue
            }

            if (!(destination.photoURL.isNullOrEmpty())) {
                photoURLs.add(destination.photoURL!!)
            }
        }

        val imageAdapter = ImageAdapter(fragmentContext, photoURLs, false)
        viewPager.adapter = imageAdapter
        // The returned runnable fills the lateinit field that onResume and onPause rely on.
        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the grid is filtered; the carousel keeps the photos chosen at creation.
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) { }
        })

        searchEditText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int,
                                        event: KeyEvent?): Boolean {
                setupUI(searchEditText.text.toString())

                // Returning false leaves the editor action unconsumed so the default handling
                // still runs.
                return false
            }
        })

        swipeRefreshLayout = view.findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncDestinations()
            }
        })

        // sync when nothing is stored yet or the last sync is too old
        val isEmpty = destinations.size == 0
        // The 60 is passed through to Sync.isNeeded as given. Using or on Booleans evaluates both
        // sides, so isNeeded is called even when the store is empty. An empty store forces a sync
        // whatever isNeeded returns.
        if (Sync.isNeeded(fragmentContext!!, key, 60) or isEmpty) {
            syncDestinations()
        }

        return view
    }

    fun syncDestinations() {
        // Counts rows in the current, possibly search-filtered, results; zero shows the blocking
        // dialog instead of relying on the pull-to-refresh spinner.
        val isFirstLoad = destinations.size == 0

        // showing loading dialog if this is the first time
        val dialog = LoadingDialog(fragmentContext!!)
        if (isFirstLoad) {
            dialog.show()
        }

        val future = API.prepareGetRequest(fragmentContext!!,
            "destinations", API.getJSONParams(fragmentContext!!))

        future!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Cleared on every completion, success or failure, before the response is
                // examined.
                swipeRefreshLayout.isRefreshing = false

                if (isFirstLoad) {
                    Utils.dismissDialog(dialog)
                }

                // Receives result even when e is set; only the success path is handled here, so
                // failures leave Realm and the sync time unchanged.
                API.handleIonResponse(fragmentContext!!, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // Writing the destinations and setting the sync time in one block means an
                        // exception in parsing ends the block before setSyncTime runs.
                        realm.executeTransaction(object: Realm.Transaction {
                            override fun execute(transactionRealm: Realm) {
                                val jsonArray = response
                                    .getAsJsonArray("destinations")
                                Destination.fromJSONArray(realm, jsonArray, true)
                                Sync.setSyncTime(fragmentContext!!, key)
                            }
                        })
                        // This instance is opened only for the write and closed right after.
                        realm.close()

                        // The request can finish after the fragment is detached; setupUI touches
                        // recyclerView and fragmentContext, so it only runs while the fragment is
                        // added.
                        if (isAdded) {
                            setupUI("")
                        }
                    }
                })
            }
        })
    }

    inner class RecyclerViewAdapter :
        RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): LinearViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.destination_item, parent, false)

            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            // Indexes the same results that getItemCount counts, so every bound position exists.
            val destination = destinations[position]

            holder.id = destination.id

            if (!destination.photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(destination.photoURL))
            } else {
                // Holders are recycled, so the image is cleared explicitly; otherwise a previous
                // destination's photo would remain. The cast selects the Uri overload.
                holder.photo.setImageURI(null as Uri?)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

            // setting other item ui
            holder.nameTextView.text = destination.name
        }

        override fun getItemCount(): Int {
            return destinations.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)
            /**
             * Set in onBindViewHolder and read on click to tell the details screen which
             * destination to open.
             */
            var id = 0

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(fragmentContext, DestinationDetailsActivity::class.java)
                // The details activity reads the destination under the "id" extra.
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
        // Stops the carousel while paused; onResume reposts it with a 2500 ms delay.
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(runnable, 2500)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        fragmentContext = context
    }

    fun setupUI(searchText: String) {
        val realm = Realm.getDefaultInstance()
        var query = realm.where(Destination::class.java)
            .equalTo("isActive", true)

        // The name filter starts at three characters: "ba" lists all active destinations, "bal"
        // keeps names containing it, ignoring case.
        if (searchText.length > 2) {
            query = query.contains("name", searchText, Case.INSENSITIVE)
        }

        destinations = query.findAllSorted("name")

        // A new adapter and layout manager are installed on each call, so the grid rebuilds from
        // the top on every keystroke and after each sync.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = GridLayoutManager(fragmentContext, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
    }
}
