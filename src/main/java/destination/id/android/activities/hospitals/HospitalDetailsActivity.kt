/*
 * Shows one hospital's details, read from the local Realm store using the "id" intent extra, and
 * refreshes them from the server. onCreate loads the record, fills the views through setupUI, adds
 * a map marker once the map is ready, and calls syncHospital when needed. syncHospital stores the
 * response and its sync time in one Realm transaction, then calls setupUI again. Each setupUI call
 * rebuilds the photo pager and its auto-scroll runnable; onResume posts that runnable, and onPause
 * removes every pending handler callback.
 */
package destination.id.android.activities.hospitals

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.PhotoIndexActivity
import destination.id.android.activities.TouchEnabledMapFragment
import destination.id.android.activities.UploadPhotoActivity
import destination.id.android.adapters.ImageAdapter
import destination.id.android.adapters.PhotoAdapter
import destination.id.android.core.API
import destination.id.android.core.App
import destination.id.android.core.Constant
import destination.id.android.core.Sync
import destination.id.android.models.Destination
import destination.id.android.models.Hospital

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_hospital_details.*

class HospitalDetailsActivity : AppCompatActivity() {

    // Set in onCreate before setupUI or any click handler reads it.
    lateinit var hospital: Hospital
    // Becomes "hospital:<id>", for example "hospital:12". The same key is used to check staleness
    // and to record the sync time, so the two stay matched.
    var key = ""
    var googleMap: GoogleMap? = null

    // Replaced on every setupUI call. onCreate runs setupUI before onResume, so this is always set
    // by the time it is posted.
    lateinit var runnable: Runnable
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hospital_details)

        val id = intent.getIntExtra("id", 0)
        hospital = Hospital.get(id)

        key = "hospital:${hospital.id}"
        setupUI()

        // Uses the framework fragmentManager. The cast throws if the layout does not hold a
        // TouchEnabledMapFragment with this id.
        val mapFragment = fragmentManager.
                findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment

        mapFragment.getMapAsync { map ->
            googleMap = map

            // Coordinates of exactly 0.0, 0.0 count as "no location", so the whole location
            // section is hidden instead of showing a marker.
            if (hospital.latitude == 0.0 && hospital.longitude == 0.0) {
                locationLayout.visibility = View.GONE
            } else {
                val markerOptions = MarkerOptions()
                        .title(hospital.name)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.hospital_map))

                val latLng = LatLng(hospital.latitude, hospital.longitude)

                googleMap!!.addMarker(markerOptions.position(latLng))
                // Moves the camera to the marker at zoom 17, close to street level.
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))

                locationLayout.visibility = View.VISIBLE
            }
        }

        mapFragment.setListener(object : TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // While the map is touched, the scroll view is told not to intercept touches, so a
                // drag pans the map instead of scrolling the page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncHospital()
            }
        })

        // Sync when no photos are cached or the last sync is stale; both checks always run
        val shouldSync = (hospital.photos.size == 0) or Sync.isNeeded(this, key, 60)
        if (shouldSync) {
            syncHospital()
        }
    }

    fun syncHospital() {
        // The !! on the next line throws if prepareGetRequest returns null.
        val request = API.prepareGetRequest(this, "hospitals/${hospital.id}/details", API.getJSONParams(this))

        // The refresh spinner is cleared on both success and failure. The exception e is not
        // inspected; result goes to handleIonResponse.
        request!!.setCallback(FutureCallback<Response<JsonObject>> { e, result ->
            swipeRefreshLayout.isRefreshing = false

            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    // Parsing and the sync timestamp share one transaction. If parsing throws,
                    // Realm cancels the transaction and no sync time is recorded.
                    realm.executeTransaction {
                        Hospital.fromJSON(response, realm)
                        Sync.setSyncTime(this@HospitalDetailsActivity, key)
                    }

                    // Redraws from the freshly stored data.
                    setupUI()
                }
            })
        })
    }

    fun shareIconOnClick(view: View) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND

        val shareBody = buildString {
            append(hospital.name).append('\n')
            append(hospital.address).append("\n\n")
            append(hospital.description).append("\n\n")
            append(App.PLAYSTORE_URL)
        }

        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    fun setupUI() {
        nameTextView.text = hospital.name
        descriptionTextView.text = hospital.description
        addressTextView.text = hospital.address
        phoneTextView.text = hospital.phone
        // Throws if the hospital's destination is not in the local store.
        destinationTextView.text = Destination.get(hospital.destinationID)!!.name

        val listPhotos = ArrayList<String?>()
        hospital.photos.mapTo(listPhotos) { it.photoURL }

        // Adds a null entry so the pager always has one page, which lets ImageAdapter show a
        // placeholder when there are no photos.
        if (listPhotos.size == 0) {
            listPhotos.add(null)
        }

        val imageAdapter = ImageAdapter(this, listPhotos, false)
        viewPager.adapter = imageAdapter

        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        // Checks hospital.photos rather than listPhotos, because the placeholder makes listPhotos
        // at least one long.
        if (hospital.photos.size == 0) {
            photoLayout.visibility = View.GONE
        } else {
            photoLayout.visibility = View.VISIBLE
            photoRecyclerView.adapter = PhotoAdapter(this, listPhotos, true)
            // A span of 1 with horizontal orientation gives a single row that scrolls sideways.
            photoRecyclerView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)

            // With 6 photos the "more" link shows; with 5 or fewer it stays hidden.
            if (hospital.photos.size > 5) {
                morePhotoLayout.visibility = View.VISIBLE
            } else {
                morePhotoLayout.visibility = View.GONE
            }
        }
    }

    fun morePhotoLayoutOnClick(view: View) {
        val intent = Intent(this, PhotoIndexActivity::class.java)
        intent.putExtra("id", hospital.id)
        intent.putExtra("type", "hospital")
        startActivity(intent)
    }

    fun addPhotoButtonOnClick(view: View) {
        val intent = Intent(this, UploadPhotoActivity::class.java)
        intent.putExtra("id", hospital.id)
        intent.putExtra("type", "hospital")
        intent.putExtra("code", Constant.HOSPITAL_TYPE_CODE)
        // Request code 1. onActivityResult ignores both the code and the result.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Redraws after any returning activity, so photos added during upload appear.
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // The first auto-scroll fires 2.5 seconds after the activity resumes.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every callback and message on this handler, which stops auto-scroll
        // while the activity is paused.
        handler.removeCallbacksAndMessages(null)
    }
}
