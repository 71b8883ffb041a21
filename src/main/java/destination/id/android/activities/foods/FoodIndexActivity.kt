/*
 * Shows the active foods of one destination from the local Realm store, filters them with a search
 * box, and refreshes that store from the server. onCreate reads the destination ID, builds the
 * list, wires up search and pull-to-refresh, then calls syncFoods when the list is empty or Sync
 * reports that a refresh is due. syncFoods fetches the data, writes it into Realm inside a
 * transaction, records the sync time and rebuilds the list with setupUI. Each setupUI call
 * replaces the foods field and installs a new adapter that reads from it. Tapping a row opens
 * FoodDetailsActivity with that food's id.
 */
package destination.id.android.activities.foods

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Food

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_food_index.*

class FoodIndexActivity : AppCompatActivity() {

    // Stays 0 when the intent has no "destinationID" extra, so the query then matches foods whose
    // destinationID is 0.
    var destinationID = 0
    // Key under which Sync checks and records the last sync time for this list.
    val key = "foods"
    lateinit var foods: RealmResults<Food>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_index)

        this.destinationID = intent.getIntExtra("destinationID", 0)

        // Must run before the size check below, because foods is lateinit and is first assigned
        // inside setupUI.
        setupUI("")

        searchEditText.addTextChangedListener(object : TextWatcher {
            // Every edit rebuilds the query and the adapter, so the list follows the search text
            // as it is typed.
            override fun afterTextChanged(s: Editable?) { setupUI(searchEditText.text.toString()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Returning false leaves the editor action to its default handling after the list is
        // rebuilt.
        searchEditText.setOnEditorActionListener({ v, actionId, event ->
            setupUI(searchEditText.text.toString()); false
        })

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncFoods()
        }

        val isFirstLoad = (foods.size == 0)
        val needSync = Sync.isNeeded(this, key, 60)
        // Kotlin's Boolean or evaluates both sides, so Sync.isNeeded has already run even on a
        // first load.
        if (isFirstLoad or needSync) {
            syncFoods()
        }
    }

    fun syncFoods() {
        // Captured before the request, so the callback dismisses the dialog only when it was
        // shown.
        val isFirstLoad = (foods.size == 0)
        val loading = LoadingDialog(this)
        if (isFirstLoad) {
            loading.show()
        }
        val future = API.prepareGetRequest(this, "foods/${destinationID}", API.getJSONParams(this))
        future!!.setCallback { e, result ->
            swipeRefreshLayout.isRefreshing = false
            if (isFirstLoad) {
                Utils.dismissDialog(loading)
            }
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction(object: Realm.Transaction {
                        override fun execute(transactionRealm: Realm) {
                            // The foods array is stored and the sync time saved in one transaction
                            // block.
                            Food.fromJSONArray(realm, response.getAsJsonArray("foods"))
                            Sync.setSyncTime(this@FoodIndexActivity, key)
                        }
                    })
                    // Reloads with no filter, even if text is still in the search box.
                    setupUI("")
                    // If the server returned nothing for this destination, the user sees a message
                    // and the screen closes.
                    if (foods.size == 0) {
                        Toast.makeText(this@FoodIndexActivity, "Belum ada data kuliner", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the refresh indicator when the activity leaves the foreground, even if a sync is
        // still in progress.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    fun setupUI(searchText: String) {
        var query = Realm.getDefaultInstance().where(Food::class.java)
                .equalTo("isActive", true)
                .equalTo("destinationID", destinationID)
        // For example, "ba" shows every active food, while "bak" keeps only foods whose name or
        // address contains it, ignoring case.
        if (searchText.length > 2) {
            // Grouped so the name/address match stays within the active foods of this destination
            query = query.beginGroup()
                    .contains("name", searchText, Case.INSENSITIVE).or()
                    .contains("address", searchText, Case.INSENSITIVE)
                    .endGroup()
        }
        // Results are sorted by name in ascending order.
        this.foods = query.findAllSorted("name")
        // A new adapter is created on every call, so it reads the results that were just assigned.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun getItemCount() = foods.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.food_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {

            val food = foods[position]
            // Stored for onClick, because recycled holders are bound to other rows.
            holder.id = food.id
            if (!food.photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(food.photoURL))
            } else {
                // Clears the image left by a previous row when this food has no photo URL.
                holder.photo.setImageURI(null as Uri?)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = food.name
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            var id = 0
            val photo = view.findViewById<SimpleDraweeView>(R.id.photo)
            val nameTextView = view.findViewById<TextView>(R.id.name)

            init {
                view.setOnClickListener(this)
            }

            /**
             * Opens the details screen for the food last bound to this holder.
             */
            override fun onClick(v: View) {
                val intent = Intent(this@FoodIndexActivity, FoodDetailsActivity::class.java)
                intent.putExtra("id", this.id)
                startActivity(intent)
            }
        }
    }
}
