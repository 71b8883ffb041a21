/*
 * Shows one spot, read from local storage by the "id" extra, with its text details, an
 * auto-scrolling photo pager, reviews, a photo strip and a map marker. onCreate loads the spot,
 * fills the views through setupUI and then attaches the map asynchronously. syncSpot fetches fresh
 * details from the server, stores them in Realm and runs setupUI again. The pager's auto-scroll
 * runnable is rebuilt by each setupUI call, started in onResume and stopped in onPause.
 */
package destination.id.android.activities.spots

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.activities.PhotoIndexActivity
import destination.id.android.activities.TouchEnabledMapFragment
import destination.id.android.activities.UploadPhotoActivity
import destination.id.android.activities.reviews.AddReviewActivity
import destination.id.android.adapters.ImageAdapter
import destination.id.android.adapters.PhotoAdapter
import destination.id.android.adapters.ReviewAdapter
import destination.id.android.core.API
import destination.id.android.core.App
import destination.id.android.core.Constant
import destination.id.android.core.Sync
import destination.id.android.models.Destination
import destination.id.android.models.Spot

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_spot_details.*

class SpotDetailsActivity : AppCompatActivity() {
  lateinit var spot: Spot
  // Assigned only in setupUI; onResume posts it, so setupUI must have run first, which onCreate
  // ensures.
  lateinit var runnable : Runnable
  val handler = android.os.Handler()
  var googleMap : GoogleMap? = null
  // Sync bookkeeping key built from the spot id, e.g. spot 7 gives "spot:7"; both Sync.isNeeded
  // and Sync.setSyncTime use it.
  var key = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_spot_details)

    // A missing extra falls back to id 0.
    spot = Spot.get(intent.getIntExtra("id", 0))
    key = "spot:${spot.id}"
    setupUI()

    val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
    mapFragment.getMapAsync {
      googleMap = it

      // A position of exactly (0.0, 0.0) counts as no location, so the whole location section is
      // hidden.
      if (spot.latitude == 0.0 && spot.longitude == 0.0) {
        locationLayout.visibility = View.GONE
      } else {
        val markerOption = MarkerOptions()
                .title(spot.name)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.spot_map))
        val location = LatLng(spot.latitude, spot.longitude)
        googleMap!!.addMarker(markerOption.position(location))
        googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17f))

        locationLayout.visibility = View.VISIBLE
      }
    }
    mapFragment.setListener(object: TouchEnabledMapFragment.OnTouchListener{
      override fun onTouch() {
        // Stops the scroll view from intercepting the touch, so drags pan the map instead of
        // scrolling the page.
        nestedScrollView.requestDisallowInterceptTouchEvent(true)
      }
    })

    swipeRefreshLayout.setOnRefreshListener {
      swipeRefreshLayout.isRefreshing = true
      syncSpot()
    }

    // Kotlin's infix `or` does not short-circuit, so Sync.isNeeded is always evaluated, even when
    // photos or reviews are already empty.
    if ((spot.photos.size == 0) or (spot.reviews.size == 0) or Sync.isNeeded(this, key, 60)) {
      syncSpot()
    }
  }

  fun shareIconOnClick(view: View) {
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_TEXT, "${spot.name}\n${spot.address}\n\n${spot.description}\n\n${App.PLAYSTORE_URL}")
    shareIntent.type = "text/plain"
    startActivity(Intent.createChooser(shareIntent, "Share via"))
  }

  // The `!!` throws if no request could be built. The refresh spinner is cleared on any response
  // before it is handled. On success, the parsed spot and its sync time are written in one Realm
  // transaction, and setupUI then redraws.
  fun syncSpot() {
    API.prepareGetRequest(this, "spots/${spot.id}/details", API.getJSONParams(this))!!
            .setCallback { _, response ->
              swipeRefreshLayout.isRefreshing = false
              API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                  Realm.getDefaultInstance().executeTransaction {
                    Spot.fromJSON(response, it)
                    Sync.setSyncTime(this@SpotDetailsActivity, key)
                  }
                  setupUI()
                }
              })
            }
  }

  fun addReviewButtonOnClick(view: View) {
    val intent = Intent(this, AddReviewActivity::class.java)
    intent.putExtra("id", spot.id)
    intent.putExtra("type", "spot")
    startActivityForResult(intent, 1)
  }

  fun setupUI(){
    nameTextView.text = spot.name
    descriptionTextView.text = spot.description
    addressTextView.text = spot.address
    // Throws if the spot's destination is not stored locally.
    destinationTextView.text = Destination.get(spot.destinationID)!!.name
    rating.rating = spot.rating.toFloat()


    // With no photos, a single null URL is added so the pager still has one page.
    val photoURLs = spot.photos.map { it.photoURL }.toCollection(arrayListOf())
    if (photoURLs.size == 0)
      photoURLs.add(null)

    val adapter = ImageAdapter(this, photoURLs, false)
    viewPager.adapter = adapter
    // Each call replaces the runnable that onResume posts.
    runnable = adapter.setAutoScroll(viewPager, handler)
    circleIndicator.setViewPager(viewPager)

    // Set up review view for spot
    reviewRecyclerView.adapter = ReviewAdapter(this, spot.reviews)
    reviewRecyclerView.layoutManager = LinearLayoutManager(this)

    // Tests spot.photos rather than photoURLs, because photoURLs is never empty after the null
    // entry above.
    if (spot.photos.size == 0) {
      photoLayout.visibility = View.GONE
    } else {
      photoLayout.visibility = View.VISIBLE
      photoRecyclerView.adapter = PhotoAdapter(this, photoURLs, true)
      photoRecyclerView.layoutManager = GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false)

      // The link to the full photo list appears only above five photos: six shows it, five hides
      // it.
      if (spot.photos.size > 5)
          morePhotoLayout.visibility = View.VISIBLE
      else
          morePhotoLayout.visibility = View.GONE
    }
  }

  fun morePhotoLayoutOnClick(view: View) {
    val intent = Intent(this, PhotoIndexActivity::class.java)
    intent.putExtra("id", spot.id)
    intent.putExtra("type", "spot")
    startActivity(intent)
  }

  fun addPhotoButtonOnClick(view: View) {
    val intent = Intent(this, UploadPhotoActivity::class.java)
    intent.putExtra("id", spot.id)
    intent.putExtra("type", "spot")
    intent.putExtra("code", Constant.SPOT_TYPE_CODE)
    startActivityForResult(intent, 1)
  }

  override fun onResume() {
    super.onResume()
    // The first auto-scroll step runs 2500 ms after the activity resumes.
    handler.postDelayed(runnable, 2500)
  }

  override fun onPause() {
    super.onPause()
    // A null token removes every pending callback and message on this handler, which halts
    // auto-scroll while the activity is paused.
    handler.removeCallbacksAndMessages(null)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Redraws for every request and result code, including a cancelled review or upload.
    setupUI()
  }
}
