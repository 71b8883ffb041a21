/*
 * Lists the active shops of one destination from the local Realm store, with search and a server
 * refresh. onCreate reads the destination id, builds the list through setupUI, and connects the
 * search box and pull-to-refresh to setupUI and syncShops. syncShops fetches the shops, writes
 * them to Realm with a sync time, then rebuilds the list with no search term. The shops field
 * holds the current query result, which both the adapter and syncShops read, so setupUI must run
 * before either uses it.
 */
package destination.id.android.activities.shops

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Shop

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_shop_index.*

class ShopIndexActivity : AppCompatActivity() {
    // Replaced on every setupUI call; the adapter always reads the latest result.
    lateinit var shops: RealmResults<Shop>
    // Sync key under which the last fetch time is saved and checked.
    val key = "shops"

    // Becomes 0 when the intent has no extra; it is used both in the request path and as the Realm
    // filter.
    var destinationID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_index)
        destinationID = intent.getIntExtra("destinationID", 0)

        // Must run before the sync check below, because the check reads shops.
        setupUI("")

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(term: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun beforeTextChanged(term: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Every edit runs a new query and installs a new adapter.
            override fun afterTextChanged(term: Editable?) {
                setupUI(searchEditText.text.toString())
            }
        })

        // Returning false leaves the editor action's default handling in place.
        searchEditText.setOnEditorActionListener { _, i, _ ->
            setupUI(searchEditText.text.toString())
            false
        }

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncShops()
            }
        })

        // Both conditions are always evaluated
        if ((shops.size == 0) or Sync.isNeeded(this, key, 60)) syncShops()
    }

    fun syncShops() {
        // The dialog appears only when the list is empty; otherwise the swipe spinner alone shows
        // progress.
        val showLoadingDialog = shops.size == 0
        val context = this
        val dialog = LoadingDialog(context)

        if (showLoadingDialog) dialog.show()

        // The destination id is appended to the path, so id 7 requests "shops/7".
        val futureResponse = API.prepareGetRequest(context, "shops/" + destinationID, API.getJSONParams(context))

        futureResponse!!.setCallback(object : FutureCallback<Response<JsonObject>> {

            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The spinner and dialog are closed before the response is examined, whatever its
                // outcome.
                swipeRefreshLayout.isRefreshing = false
                if (showLoadingDialog) Utils.dismissDialog(dialog)
                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // Writing the shops and the sync time in one transaction saves the sync
                        // time only together with the shop writes.
                        realm.executeTransaction {
                            Shop.fromJSONArray(realm, response.getAsJsonArray("shops"))
                            Sync.setSyncTime(this@ShopIndexActivity, key)
                        }
                        // The list is rebuilt with no search term, even if the user has typed one.
                        setupUI("")
                        // If a successful sync still leaves no rows, the user is told and the
                        // screen closes.
                        if (shops.size == 0) {
                            Toast.makeText(this@ShopIndexActivity, "Belum ada data Shoping", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                })
            }

        })
    }

    override fun onPause() {
        super.onPause()
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    // Terms of two or fewer characters add no filter; for example "ba" lists all shops, while
    // "bat" keeps shops whose name or address contains "bat", ignoring case.
    fun setupUI(term: String) {
        var query = Realm.getDefaultInstance().where(Shop::class.java)
                .equalTo("isActive", true)
                .equalTo("destinationID", destinationID)
        // Grouped so the name/address alternative stays inside the active/destination filter
        if (term.length > 2) query = query.beginGroup().contains("name", term, Case.INSENSITIVE).or().contains("address", term, Case.INSENSITIVE).endGroup()
        // Sorted by name; the adapter indexes this result by position.
        shops = query.findAllSorted("name")

        // A new adapter on each call makes the list rebind completely.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewAdapter.LinearViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shop_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerViewAdapter.LinearViewHolder, position: Int) {
            val shop = shops[position]
            holder.id = shop.id
            if (!shop.photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(shop.photoURL))
            } else {
                // Clearing the image stops a recycled row from showing the previous shop's photo.
                holder.photo.setImageURI(null as Uri?)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = shop.name
        }

        override fun getItemCount() = shops.size

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Set on each bind, then passed on to the details screen when the row is tapped.
             */
            var id = 0
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // The details screen receives the shop id under the "id" extra.
                val intent = Intent(this@ShopIndexActivity, ShopDetailsActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }
}
