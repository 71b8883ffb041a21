/*
 * Lists the active hospitals of one destination from the local Realm store, narrowed by a search
 * box, and refreshes them from the server. onCreate reads the destination id and calls setupUI,
 * which queries Realm into the shared hospitals field and attaches a new adapter that reads that
 * field directly. Typing re-runs setupUI, and a swipe-refresh calls syncHospitals. syncHospitals
 * fetches "hospitals/<id>", writes the result into Realm, records the sync time and rebuilds the
 * list. setupUI must run before any sync or binding, because both read hospitals.
 */
package destination.id.android.activities.hospitals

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
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Hospital

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_hospital_index.*

class HospitalIndexActivity: AppCompatActivity() {

  // Replaced on every setupUI call. Reading it before the first setupUI throws, which is why
  // onCreate calls setupUI before its sync check.
  lateinit var hospitals: RealmResults<Hospital>
  // Name under which Sync stores and checks this list's last sync time.
  val key = "hospitals"

  var destinationID = 0

  // Setup UI
  override fun onCreate(savedInstanceState: Bundle?) {

    // UI
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_hospital_index)

    // Params
    // Defaults to 0 when the extra is missing, so the queries then match destinationID 0.
    destinationID = intent.getIntExtra("destinationID", 0)

    // Default value
    setupUI("")

    // Only afterTextChanged does work: each edit re-queries with the current text.
    this.searchEditText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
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
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false
      }
    })

    // Swipe refresh
    swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
      override fun onRefresh() {
        swipeRefreshLayout.isRefreshing = true
        syncHospitals()
      }
    })

    // Sync
    if ((hospitals.size == 0) or Sync.isNeeded(this, key, 60)) {
      // Runs when the unfiltered cache for this destination is empty or Sync.isNeeded returns true
      // for this key and 60. Kotlin's infix or does not short-circuit, so isNeeded is called
      // either way.
      syncHospitals()
    }

  }

  fun syncHospitals() {

    // The loading dialog is only shown when there is nothing cached yet
    val showLoadingDialog = hospitals.size == 0
    // Created on every call but shown only when nothing is cached, so a swipe-refresh relies on
    // the spinner instead.
    val loadingDialog = LoadingDialog(this)
    if (showLoadingDialog) {
      loadingDialog.show()
    }

    // Request
    val future = API.prepareGetRequest(this, "hospitals/" + destinationID, API.getJSONParams(this))
    // Throws if prepareGetRequest returns null.
    future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
      override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {

        // Refresh control
        swipeRefreshLayout.isRefreshing = false

        // Loading dialog
        if (showLoadingDialog) {
          Utils.dismissDialog(loadingDialog)
        }

        // Response handling
        API.handleIonResponse(this@HospitalIndexActivity, response, object : API.responseHandler {
          override fun onSuccess(response: JsonObject) {

            // Parse JSON
            val realm = Realm.getDefaultInstance()
            // Parsing and the sync-time write share one transaction, so the time is stored only
            // alongside the data it describes.
            realm.executeTransaction({
              Hospital.fromJSONArray(realm, response.getAsJsonArray("hospitals"))
              Sync.setSyncTime(this@HospitalIndexActivity, key)
            })

            // Refresh UI
            setupUI("")

            // Alert if No Data
            if (hospitals.size == 0) {
              // setupUI("") has just cleared any typed search, so an empty list here means the
              // destination has no active hospitals. The activity then closes instead of showing
              // an empty list.
              Toast.makeText(this@HospitalIndexActivity, "Belum ada data Hospital", Toast.LENGTH_LONG).show()
              finish()
              return
            }

          }
        })

      }
    })

  }

  // Swipe refresh
  override fun onPause() {
    super.onPause()
    // Clears the spinner so a request still in flight doesn't leave it showing after the user
    // leaves.
    swipeRefreshLayout.isRefreshing = false
    swipeRefreshLayout.destroyDrawingCache()
    swipeRefreshLayout.clearAnimation()
  }

  // Setup UI
  fun setupUI(search: String) {

    // Fetch data
    val query = Realm.getDefaultInstance().where(Hospital::class.java)
        .equalTo("isActive", true)
        .equalTo("destinationID", destinationID)
    // Searches shorter than 3 characters are ignored. For example, "ab" lists everything, while
    // "abc" keeps rows whose name or address contains it in any case. The group keeps the or
    // inside the isActive and destinationID filters. Results are sorted by name.
    hospitals = ((if (search.length > 2) query.beginGroup().contains("name", search, Case.INSENSITIVE).or().contains("address", search, Case.INSENSITIVE).endGroup() else query))
      .findAllSorted("name")

    // Recycler view
    recyclerView.adapter = RecyclerViewAdapter()
    // A new adapter and layout manager are attached on every query, so the list always matches the
    // current hospitals field.
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.isFocusable = false

  }

  inner class RecyclerViewAdapter(): RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
      val v = LayoutInflater.from(parent.context).inflate(R.layout.hospital_item, parent, false)
      return LinearViewHolder(v)
    }

    inner class LinearViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {

      /**
       * Set in onBindViewHolder and sent as the "id" extra when the row is tapped.
       */
      var id = 0
      val photo = v.findViewById(R.id.photo) as SimpleDraweeView
      val nameTextView = v.findViewById(R.id.name) as TextView

      init {
        v.setOnClickListener(this)
      }

      override fun onClick(v: View) {
        val intent = Intent(this@HospitalIndexActivity, HospitalDetailsActivity::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
      }
    }

    override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {

      // Fetch object
      val hospital = hospitals[position]

      // Setup UI
      holder.id = hospital.id
      val photoURL = hospital.photoURL
      // A null or empty URL clears the image, so a recycled row doesn't keep the previous
      // hospital's photo.
      if (photoURL != null && photoURL.length != 0) {
        holder.photo.setImageURI(Uri.parse(hospital.photoURL))
      } else {
        // The cast selects the Uri overload of setImageURI for the null argument.
        holder.photo.setImageURI(null as Uri?)
      }

      holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
      holder.nameTextView.text = hospital.name

    }

    /**
     * Reads the current results, so the count follows whatever setupUI last assigned.
     */
    override fun getItemCount() = hospitals.size

  }

}
