/*
 * Shows a searchable, name-sorted list of active hotels for one destination, read from the local
 * Realm store, and refreshes that store from the server. onCreate reads the destination id from
 * the intent and builds the list through setupUI. It then wires the search box to setupUI and
 * pull-to-refresh to syncHotels, and syncs at once when the list is empty or Sync reports it is
 * due. syncHotels writes the server's hotel array into Realm and records the sync time under key
 * in one transaction, then rebuilds the list. The hotels field is reassigned by every setupUI call
 * and read by the adapter, so setupUI must run before anything reads it.
 */
package destination.id.android.activities.hotels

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
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Hotel

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

class HotelIndexActivity : AppCompatActivity() {

    /**
     * Declared lateinit, so it must be assigned before syncHotels or the adapter read it; this is
     * why onCreate calls setupUI before the size check.
     */
    lateinit var hotels: RealmResults<Hotel>
    /**
     * Name under which Sync stores and checks the last sync time for this list.
     */
    val key = "hotels"
    /**
     * Stays 0 when the intent has no "destinationID" extra, and that 0 is then used in both the
     * query and the request path.
     */
    var destinationID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_index)

        destinationID = getIntent().getIntExtra("destinationID", 0)
        // Must run before the size check at the end of onCreate, which reads hotels.
        setupUI("")

        var searchEditText = findViewById(R.id.searchEditText) as EditText
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so the list is rebuilt on each keystroke; text of two
                // characters or fewer shows the unfiltered list.
                setupUI((findViewById(R.id.searchEditText) as EditText).text.toString());
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        searchEditText.setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                setupUI((findViewById(R.id.searchEditText) as EditText).text.toString());

                // Returning false leaves the editor action to its default handling after the list
                // is rebuilt.
                return false
            }
        })

        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = true
                    syncHotels()
                }
            }
        )

        // Non-short-circuit: the sync check is always evaluated
        if ((hotels.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncHotels()
        }
    }

    fun syncHotels() {
        // Captured before the request, so the loading dialog is shown and dismissed only when the
        // list was empty at call time; a pull-to-refresh on a filled list shows just the refresh
        // spinner.
        val firstTime = (hotels.size == 0)
        val context = this
        val dialog = LoadingDialog(context)

        if (firstTime) {
            dialog.show()
        }

        val future = API.prepareGetRequest(context, "hotels/" + destinationID, API.getJSONParams(context))!!
        future.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = false

                if (firstTime) {
                    Utils.dismissDialog(dialog)
                }

                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response : JsonObject) {
                        Realm.getDefaultInstance().executeTransaction(object: Realm.Transaction {
                            override fun execute(realm: Realm) {
                                // Storing the hotels and the sync time in one transaction means
                                // the sync time is only recorded together with the data write.
                                Hotel.fromJSONArray(realm, response.getAsJsonArray("hotels"))
                                Sync.setSyncTime(this@HotelIndexActivity, key)
                            }
                        })

                        // Rebuilds unfiltered even if the search box still holds text; if the
                        // destination still has no active hotels after the update, the activity
                        // shows a notice and closes.
                        setupUI("")
                        if (hotels.size == 0) {
                            Toast.makeText(context, "Belum ada data Hotel", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                })
            }
        })
    }

    override fun onPause() {
        super.onPause()
        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = false
        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).destroyDrawingCache()
        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).clearAnimation()
    }

    fun setupUI(searchText: String) {
        val query = Realm.getDefaultInstance().where(Hotel::class.java)
            .equalTo("isActive", true)
            .equalTo("destinationID", destinationID)

        // Text of three or more characters, for example "bal", matches name or address
        // case-insensitively. The group keeps the or from weakening the isActive and destinationID
        // filters.
        hotels = (if (searchText.length > 2)
            query.beginGroup().contains("name", searchText, Case.INSENSITIVE).or().contains("address", searchText, Case.INSENSITIVE).endGroup()
        else
            query).findAllSorted("name")

        (findViewById(R.id.recyclerView) as RecyclerView).adapter = RecyclerViewAdapter()
        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerView) as RecyclerView).isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            val hotel = hotels.get(position)
            // Kept on the holder so a click can open the details without indexing into hotels
            // again.
            holder.id = hotel.id

            if (!hotel.photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(hotel.photoURL))
            } else {
                // Cleared explicitly because holders are reused, and a previous hotel's photo
                // would otherwise remain.
                holder.photo.setImageURI(null as Uri?)
            }

            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = hotel.name
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            var view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hotel_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun getItemCount(): Int {
            return hotels.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val photo: SimpleDraweeView
            val nameTextView: TextView
            var id: Int = 0

            init {
                photo = view.findViewById(R.id.photo) as SimpleDraweeView
                nameTextView = view.findViewById(R.id.name) as TextView
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@HotelIndexActivity, HotelDetailsActivity::class.java)
                // HotelDetailsActivity receives the hotel's id under the "id" extra.
                intent.putExtra("id", this.id)
                startActivity(intent)
            }
        }
    }
}
