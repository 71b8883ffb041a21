/*
 * Shows one hotel's details, read from the local Realm store by the "id" intent extra, and
 * refreshes them from the server when needed. onCreate loads the hotel, fills the views through
 * setupUI, adds a map marker once the map is ready, and calls syncHotel on pull-to-refresh or when
 * no photos are stored or Sync.isNeeded reports the key as due. syncHotel saves the server JSON
 * and the sync time in one Realm transaction, then calls setupUI again. setupUI rebuilds the photo
 * pager and stores its auto-scroll runnable, which onResume posts and onPause cancels through the
 * shared handler.
 */
package destination.id.android.activities.hotels

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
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
import destination.id.android.models.Hotel

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_hotel_details.*

class HotelDetailsActivity : AppCompatActivity() {

    lateinit var hotel: Hotel
    var googleMap: GoogleMap? = null
    val handler = Handler()
    // Replaced on every setupUI call; onResume posts whichever runnable was set last, and it is
    // always set because onCreate calls setupUI first.
    lateinit var runnable: Runnable

    // Becomes "hotel:<id>", the same key for the staleness check in onCreate and the timestamp
    // written after a successful sync.
    var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_details)

        // A missing extra falls back to id 0.
        hotel = Hotel.get(intent.getIntExtra("id", 0))
        key = "hotel:" + hotel.id

        setupUI()

        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                googleMap = map

                // Exactly (0.0, 0.0) is treated as having no location, so the whole location
                // section is hidden instead of placing a marker.
                if (hotel.getLatitude() == 0.0 && hotel.getLongitude() == 0.0) {
                    locationLayout.visibility = View.GONE
                }
                else {
                    val markerOptions = MarkerOptions()
                    markerOptions.title(hotel.name)
                    markerOptions.anchor(0.5f, 0.5f)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.hotel_map))

                    val latLng = LatLng(hotel.getLatitude(), hotel.getLongitude())
                    googleMap!!.addMarker(markerOptions.position(latLng))
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.toFloat()))

                    locationLayout.visibility = View.VISIBLE
                }
            }
        })

        mapFragment.setListener(object : TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // Stops the scroll view from taking touch events, so drags on the map pan the map
                // instead of scrolling the page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncHotel()
            }
        })

        // Kotlin's or does not short-circuit, so Sync.isNeeded is evaluated even when the hotel
        // has no photos.
        if ((hotel.photos.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncHotel()
        }
    }

    fun shareIconOnClick(view: View)
    {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, hotel.name + '\n' + hotel.address + "\n\n" + hotel.description + "\n\n" + App.PLAYSTORE_URL)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    fun syncHotel() {
        val future = API.prepareGetRequest(this, "hotels/" + hotel.id + "/details", API.getJSONParams(this))

        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // Runs for success and failure alike, so the refresh spinner always stops before
                // the response is handled.
                swipeRefreshLayout.isRefreshing = false
                API.handleIonResponse(this@HotelDetailsActivity, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // The hotel data and its sync time commit together, so a failed parse
                        // inside the block records no sync time.
                        realm.executeTransaction {
                            Hotel.fromJSON(response, realm)
                            Sync.setSyncTime(this@HotelDetailsActivity, key)
                        }

                        setupUI()
                    }
                })
            }
        })
    }

    internal fun setupUI() {

        nameTextView.text = hotel.name
        descriptionTextView.text = hotel.description
        addressTextView.text = hotel.address
        phoneTextView.text = hotel.phone
        destinationTextView.text = Destination.get(hotel.getDestinationID())!!.name

        val photoURLs = ArrayList<String?>()
        for (photo in hotel.photos)
            photoURLs.add(photo.getPhotoURL())

        // With no photos, one null entry gives the pager a single page; for example, 0 photos
        // yields the list [null] and one page.
        if (photoURLs.size == 0)
            photoURLs.add(null)

        val imageAdapter = ImageAdapter(this, photoURLs, false)
        viewPager.adapter = imageAdapter
        // The adapter builds the auto-scroll task; it only starts once onResume posts it.
        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        // The size check uses hotel.photos, not photoURLs, because the null placeholder may have
        // made photoURLs non-empty.
        if (hotel.photos.size == 0)
            photoLayout.visibility = View.GONE
        else {
            photoLayout.visibility = View.VISIBLE
            photoRecyclerView.adapter = PhotoAdapter(this, photoURLs, true)
            // One row laid out horizontally makes the grid a sideways strip of thumbnails.
            photoRecyclerView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)
            // The "more" link appears only above five photos; for example, 6 shows it and 5 hides
            // it.
            if (hotel.photos.size > 5)
                morePhotoLayout.visibility = View.VISIBLE
            else
                morePhotoLayout.visibility = View.GONE
        }
    }

    fun morePhotoLayoutOnClick(view: View) {
        val photoIndexActivity = Intent(this, PhotoIndexActivity::class.java)
        photoIndexActivity.putExtra("id", hotel.id)
        photoIndexActivity.putExtra("type", "hotel")
        startActivity(photoIndexActivity)
    }

    fun addPhotoButtonOnClick(view: View) {
        val uploadPhotoActivityIntent = Intent(this, UploadPhotoActivity::class.java)
        uploadPhotoActivityIntent.putExtra("id", hotel.id)
        uploadPhotoActivityIntent.putExtra("type", "hotel")
        uploadPhotoActivityIntent.putExtra("code", Constant.HOTEL_TYPE_CODE)
        // Request code 1; onActivityResult ignores the code and result and simply rebuilds the UI.
        startActivityForResult(uploadPhotoActivityIntent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // The first auto-scroll step happens 2500 ms after the activity resumes.
        handler.postDelayed(runnable, 2500L)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback and message on this handler, not only the
        // auto-scroll runnable.
        handler.removeCallbacksAndMessages(null)
    }
}
