/*
 * Shows one event read from the local Realm store by the "id" extra, with a photo carousel, a
 * photo strip, a map marker, and actions to share, upload or browse photos. onCreate fills the
 * views from the stored event. It then fetches fresh details from the server when the event has no
 * photos or when Sync.isNeeded reports that the "event:<id>" key is due. A successful response is
 * written to Realm inside a transaction, and setupUI then rebuilds the views. The carousel's
 * auto-scroll runnable is created in setupUI, posted in onResume and cancelled in onPause, so
 * setupUI must run before the first onResume.
 */
package destination.id.android.activities.events

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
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
import destination.id.android.adapters.ImageAdapter
import destination.id.android.adapters.PhotoAdapter
import destination.id.android.core.API
import destination.id.android.core.App
import destination.id.android.core.Constant
import destination.id.android.core.Sync
import destination.id.android.models.Destination
import destination.id.android.models.Event
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_event_details.*

class EventDetailsActivity : AppCompatActivity() {
    lateinit var event: Event
    var googleMap: GoogleMap? = null
    // Assigned only by setupUI and read by onResume; onCreate calls setupUI first, so it is set
    // before the first post.
    lateinit var runnable: Runnable
    // Shared by the carousel auto-scroll and by onPause, which clears everything posted to it.
    val handler = Handler()

    // Per-event sync key, for example id 42 gives "event:42"; the same string is passed to
    // Sync.isNeeded and Sync.setSyncTime.
    var key: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)

        event = Event.get(intent.getIntExtra("id", 0))
        key = "event:${event.id}"
        setupUI()

        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync { googleMap ->
            this@EventDetailsActivity.googleMap = googleMap

            // Coordinates of exactly (0.0, 0.0) are treated as no location, so the whole location
            // section is hidden and no marker is added.
            if (event.latitude == 0.0 && event.longitude == 0.0) {
                locationLayout.visibility = View.GONE
            } else {
                val markerOptions = MarkerOptions()
                markerOptions.title(event.name)
                markerOptions.anchor(0.5f, 0.5f)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.event_map))
                val latlng = LatLng(event.latitude, event.longitude)
                this.googleMap!!.addMarker(markerOptions.position(latlng))
                this.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f))
                locationLayout.visibility = View.VISIBLE
            }
        }

        mapFragment.setListener(object : TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // Stops the scroll view from taking the gesture, so dragging on the map pans the
                // map instead of scrolling the page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }

        })

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncEvent()
        }

        // Both conditions are always evaluated before deciding to sync
        if ((event.photos.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncEvent()
        }
    }

    fun syncEvent() {
        val f = API.prepareGetRequest(this, "events/${event.id}/details", API.getJSONParams(this))
        f!!.setCallback { e, eventResponse ->
            swipeRefreshLayout.isRefreshing = false
            API.handleIonResponse(this, eventResponse, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            Event.fromJSON(response, realm)
                            // Recorded in the same transaction as the event write, so the sync
                            // time and the stored data are committed together.
                            Sync.setSyncTime(this@EventDetailsActivity, key)
                        }
                    })
                    // Rebuilds every view, including a new carousel adapter and runnable, from the
                    // event field.
                    setupUI()
                }
            })
        }
    }

    fun shareIconOnClick(view: View) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // Name, address and description are separated by blank lines, and the store link comes
        // last.
        val shareBody = "${event.name}\n${event.address}\n\n${event.description}\n\n${App.PLAYSTORE_URL}"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    internal fun setupUI() {
        nameTextView.text = event.name
        descriptionTextView.text = event.description
        addressTextView.text = event.address
        phoneTextView.text = event.phone
        val destination = Destination.get(event.destinationID)
        destinationTextView.text = destination!!.name

        val imageLinks = ArrayList<String?>()
        for (photo in event.photos) {
            imageLinks.add(photo.photoURL)
        }

        // With no photos, one null link is added so the carousel still gets a single page.
        if (imageLinks.size == 0) {
            imageLinks.add(null)
        }

        val imageAdapter = ImageAdapter(this, imageLinks, false)
        viewPager.adapter = imageAdapter
        // Each call replaces runnable; onPause removes every one still posted.
        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        // Checks event.photos rather than imageLinks, because imageLinks is never empty after the
        // padding above.
        if (event.photos.size == 0) {
            photoLayout.visibility = View.GONE
        } else {
            photoLayout.visibility = View.VISIBLE

            photoRecyclerView.adapter = PhotoAdapter(this, imageLinks, true)
            photoRecyclerView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)
            // The link to the full photo index appears only past five photos: 6 shows it, 5 hides
            // it.
            if (event.photos.size > 5) { morePhotoLayout.visibility = View.VISIBLE }
            else { morePhotoLayout.visibility = View.GONE }
        }
    }

    fun morePhotoLayoutOnClick(view: View) {
        val i = Intent(this, PhotoIndexActivity::class.java)
        i.putExtra("id", event.id)
        i.putExtra("type", "event")
        startActivity(i)
    }

    fun addPhotoButtonOnClick(view: View) {
        val i = Intent(this, UploadPhotoActivity::class.java)
        i.putExtra("id", event.id)
        i.putExtra("type", "event")
        i.putExtra("code", Constant.EVENT_TYPE_CODE)
        startActivityForResult(i, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores the request and result codes and rebuilds the views after any returning
        // activity.
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // The first carousel advance is delayed by 2500 ms.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every callback and message on this handler, including runnables
        // left over from earlier setupUI calls.
        handler.removeCallbacksAndMessages(null)
    }
}
