/*
 * Shows one destination read from Realm by the "id" extra: its name, description, rating, a photo
 * carousel, a photo strip, reviews, and a map of the spots, events, hospitals, hotels, shops and
 * food places tied to it. onCreate builds the screen from local data first, then calls
 * syncDestination when photos or reviews are empty or Sync.isNeeded returns true for the key. The
 * sync callback rebuilds the UI and redraws the map only once the map is ready. setupUI creates
 * the carousel auto-scroll runnable that onResume posts, so setupUI must run before onResume.
 */
package destination.id.android.activities.destinations

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

import destination.id.android.R
import destination.id.android.activities.PhotoIndexActivity
import destination.id.android.activities.TouchEnabledMapFragment
import destination.id.android.activities.UploadPhotoActivity
import destination.id.android.activities.asks.AskIndexActivity
import destination.id.android.activities.blogs.BlogIndexActivity
import destination.id.android.activities.events.EventIndexActivity
import destination.id.android.activities.foods.FoodIndexActivity
import destination.id.android.activities.hospitals.HospitalIndexActivity
import destination.id.android.activities.hotels.HotelIndexActivity
import destination.id.android.activities.reviews.AddReviewActivity
import destination.id.android.activities.shops.ShopIndexActivity
import destination.id.android.activities.spots.SpotIndexActivity
import destination.id.android.adapters.ImageAdapter
import destination.id.android.adapters.PhotoAdapter
import destination.id.android.adapters.ReviewAdapter
import destination.id.android.core.App
import destination.id.android.core.Constant
import destination.id.android.core.Sync
import destination.id.android.models.Destination
import destination.id.android.models.Event
import destination.id.android.models.Food
import destination.id.android.models.Hospital
import destination.id.android.models.Hotel
import destination.id.android.models.Shop
import destination.id.android.models.Spot

import io.realm.Realm

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_destination_details.*

class DestinationDetailsActivity : AppCompatActivity() {

    // Drives the carousel auto-scroll; onPause removes everything posted to it, which stops the
    // scrolling.
    val handler = Handler()
    // Replaced on every setupUI call; onResume posts whichever runnable is current at that moment.
    lateinit var runnable: Runnable

    lateinit var destination: Destination
    // Ends up as "destination:<id>", for example "destination:7" for id 7, and is the key passed
    // to Sync.isNeeded.
    var key: String = ""
    // Stays null until onMapReady runs, which is why syncDestination checks it before redrawing.
    var googleMap: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destination_details)

        // Reset before appending so the key is exactly "destination:<id>" and never accumulates
        // text.
        key = ""
        // The id extra defaults to 0; !! throws if Destination.get returns null, so the screen
        // needs a stored destination.
        destination = Destination.get(intent.getIntExtra("id", 0))!!
        key += "destination:${destination.id}"

        // Runs before the map is ready and before onResume, so the text, lists and runnable exist
        // first.
        setupUI()


        // showLocations needs googleMap, so it is only called from the ready callback or after a
        // sync.
        var fragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        fragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                googleMap = map
                showLocations()
            }
        })

        fragment.setListener(object : TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // While the map is touched, the scroll view stops intercepting, so a drag pans the
                // map instead of scrolling the page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })
        
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncDestination()
            }
        })

        // all three checks are always evaluated
        if((destination.photos!!.size == 0) or (destination.reviews!!.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncDestination()
        }


    }

    fun showLocations() {
        // Clears old markers so a redraw after a sync does not stack duplicates.
        googleMap!!.clear()

        var builder = LatLngBounds.Builder()
        val realm = Realm.getDefaultInstance()




        // Each of the six loops queries one place type by destinationID, adds a marker with that
        // type's icon and grows the bounds.
        for(e in realm.where(Spot::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.spot_map)
        }

        for(e in realm.where(Event::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.event_map)
        }

        for(e in realm.where(Hospital::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.hospital_map)
        }

        for(e in realm.where(Hotel::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.hotel_map)
        }

        for(e in realm.where(Shop::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.shopping_map)
        }

        for(e in realm.where(Food::class.java).equalTo("destinationID", destination.id).findAll()) {
            addLocationToMap(builder, LatLng(e!!.latitude, e.longitude), e.name!!, R.mipmap.food_map)
        }

        // Map padding is 10% of the screen width, for example 108 px on a 1080 px wide screen.
        var padding = (resources.displayMetrics.widthPixels * 0.1).toInt()
        try {
            // builder.build throws IllegalStateException when no location was included; the catch
            // then hides the location section.
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
            locationLayout.visibility = View.VISIBLE
        } catch (e: IllegalStateException) {
            locationLayout.visibility = View.GONE
        }

    }

    fun addLocationToMap(builder: LatLngBounds.Builder, location: LatLng, name: String, iconID: Int) {
        var markerOptions = MarkerOptions()
        markerOptions.title(name)
        // Centers the icon on the coordinate rather than using the default anchor.
        markerOptions.anchor(0.5f, 0.5f)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(iconID))

        googleMap!!.addMarker(markerOptions.position(location))

        // Widens the bounds so the camera later fits every marker.
        builder.include(location)
    }

    fun shareIconOnClick(view: View) {
        var sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        // The shared text is the name, the description and the store URL, separated by blank
        // lines.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "${destination.name}\n\n${destination.description}\n\n${App.PLAYSTORE_URL}")
        sharingIntent.type = "text/plain"

        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    fun spotOnClick(view: View) {
        openDetails(Intent(this, SpotIndexActivity::class.java))
    }

    fun foodOnClick(view: View) {
        openDetails(Intent(this, FoodIndexActivity::class.java))
    }

    fun shopOnClick(view: View) {
        openDetails(Intent(this, ShopIndexActivity::class.java))
    }

    fun hospitalOnClick(view: View) {
        openDetails(Intent(this, HospitalIndexActivity::class.java))
    }

    fun hotelOnClick(view: View) {
        openDetails(Intent(this, HotelIndexActivity::class.java))
    }

    fun eventOnClick(view: View) {
        openDetails(Intent(this, EventIndexActivity::class.java))
    }

    fun blogOnClick(view: View) {
        openDetails(Intent(this, BlogIndexActivity::class.java))
    }

    fun askOnClick(view: View) {
        openDetails(Intent(this, AskIndexActivity::class.java))
    }

    fun addReviewButtonOnClick(view: View) {
        val intent = Intent(this, AddReviewActivity::class.java)
        intent.putExtra("id", destination.id)
        intent.putExtra("type", "destination")
        // onActivityResult ignores the request code and result code and rebuilds the UI whenever
        // this screen returns.
        startActivityForResult(intent, 1)
    }

    fun openDetails(intent: Intent) {
        // Each index screen receives the destination id under "destinationID".
        intent.putExtra("destinationID", destination.id)
        startActivity(intent)
    }

    fun syncDestination() {

        // On success, stops the refresh indicator and rebuilds from the updated data; if the map
        // is not ready yet, onMapReady draws it later.
        Destination.syncDetails(this, destination.id, object : Destination.responseHandler {
            override fun onSuccess() {
                swipeRefreshLayout.isRefreshing = false
                setupUI()
                if (googleMap != null) showLocations()
            }
        })

    }

    private fun setupUI() {

        nameTextView.text = destination.name
        descriptionTextView.text = destination.description

        rating.rating = destination.rating.toFloat()

        // When there are no photos, a single null entry is added, so the carousel gets one page;
        // zero photos gives the list [null].
        var photoURLs = ArrayList<String?>()
        for(e in destination.photos!!) {
            photoURLs.add(e.photoURL)
        }
        if(photoURLs.size == 0) {
            photoURLs.add(null)
        }


        val imageAdapter = ImageAdapter(this, photoURLs, false)
        viewPager.adapter = imageAdapter
        // setAutoScroll returns the runnable kept for onResume; it uses the shared handler.
        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        reviewRecyclerView.adapter = ReviewAdapter(this, destination.reviews)
        reviewRecyclerView.layoutManager = LinearLayoutManager(this)

        // Checks destination.photos rather than photoURLs, because photoURLs may hold the null
        // placeholder.
        if(destination.photos!!.size == 0) {
            photoLayout.visibility = View.GONE
        } else {
            photoLayout.visibility = View.VISIBLE

            photoRecyclerView.adapter = PhotoAdapter(this, photoURLs, true)
            photoRecyclerView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)

            // The "more" link appears only above five photos: six shows it, five hides it.
            if(destination.photos!!.size > 5) {
                morePhotoLayout.visibility = View.VISIBLE
            } else {
                morePhotoLayout.visibility = View.GONE
            }
        }
    }

    fun morePhotoLayoutOnClick(view: View) {
        val intent = Intent(this, PhotoIndexActivity::class.java)
        intent.putExtra("id", destination.id)
        intent.putExtra("type", "destination")
        startActivity(intent)
    }

    fun addPhotoButtonOnClick(view: View) {
        val intent = Intent(this, UploadPhotoActivity::class.java)
        intent.putExtra("id", destination.id)
        intent.putExtra("type", "destination")
        intent.putExtra("code", Constant.DESTINATION_TYPE_CODE)
        startActivityForResult(intent, 1)
    }

    override fun onResume() {
        super.onResume()
        // The first auto-scroll step runs 2500 ms after the screen resumes.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Rebuilds after returning from adding a review or uploading a photo, so new items appear.
        setupUI()
    }

}
