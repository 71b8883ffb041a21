/*
 * Shows one shop, loaded from the local Realm store by the intent's "id" extra, as text fields, a
 * photo carousel, a horizontal photo strip and a map marker. onCreate loads the shop and builds
 * the UI. It then wires the map and pull-to-refresh, and calls syncShop when the stored sync time
 * for this shop is stale or no photos are stored. syncShop fetches the details from the API,
 * writes them and the sync time into Realm in one transaction, then redraws through setupUI. The
 * carousel's auto-scroll runnable is replaced on every setupUI, posted on the shared handler in
 * onResume and cleared in onPause.
 */
package destination.id.android.activities.shops

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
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
import destination.id.android.models.Shop

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_shop_details.*

class ShopDetailsActivity: AppCompatActivity() {
    // Assigned by setupUI, which onCreate calls before onResume posts it.
    lateinit var runnable: Runnable
    val handler = Handler()
    lateinit var shop: Shop
    var googleMap: GoogleMap? = null
    // Sync-time key for this shop; for shop 12 it is "shop:12".
    var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_details)

        // A missing "id" extra falls back to 0, which is passed to Shop.get unchanged.
        shop = Shop.get(intent.getIntExtra("id", 0))
        key = "shop:${shop.id}"
        setupUI()

        /** Setup Google Map */
        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap?) {
                googleMap = map
                // A position of exactly 0,0 counts as no location, so the whole location section
                // is hidden.
                if (shop.latitude == 0.0 && shop.longitude == 0.0) {
                    locationLayout.visibility = View.GONE
                } else {
                    val markerOptions = MarkerOptions()
                    markerOptions.title(shop.name)
                    // Anchoring at 0.5, 0.5 centres the icon on the coordinate rather than on its
                    // bottom edge.
                    markerOptions.anchor(0.5f, 0.5f)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.shopping_map))
                    val latLng = LatLng(shop.latitude, shop.longitude)
                    googleMap!!.addMarker(markerOptions.position(latLng))
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
                    locationLayout.visibility = View.VISIBLE
                }
            }
        })

        /** To disable nestedScrollView when on move google map */
        mapFragment.setListener(object: TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // Stops the enclosing scroll view from taking the gesture, so a drag on the map
                // pans the map instead of scrolling the page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })

        /** Set up pull to refresh */
        swipeRefreshLayout.setOnRefreshListener { swipeRefreshLayout.setRefreshing(true); syncShop()}
        val needToSync = shop.photos.size == 0
        // The infix or on Booleans is not short-circuiting, so Sync.isNeeded runs (with 60) even
        // when there are no photos; either condition alone triggers a sync.
        if (Sync.isNeeded(this, key, 60) or (needToSync))
            syncShop()
    }

    /**
     * Share icon on click
     */
    fun shareIconOnClick(view: View) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // Builds name, newline, address, blank line, description, blank line, then the store URL.
        val text = shop.name + '\n' + shop.address + "\n\n" + shop.description + "\n\n" + App.PLAYSTORE_URL
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    /**
     * Sync shop
     */
    fun syncShop() {
        val future = API.prepareGetRequest(
                this,
                "shops/${shop.id}/details",
                API.getJSONParams(this)
        )
        future!!.setCallback (object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The refresh spinner is cleared first, before the response is handled, so it
                // stops whether the request succeeded or failed.
                swipeRefreshLayout.isRefreshing = false
                API.handleIonResponse(this@ShopDetailsActivity, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // The shop data and its sync time are written in the same transaction, so
                        // the time is recorded only together with the data.
                        realm.executeTransaction{
                            Shop.fromJSON(response, realm)
                            Sync.setSyncTime(this@ShopDetailsActivity, key)
                        }
                        // Redraws every section from shop after the write, including a new
                        // carousel adapter and runnable.
                        setupUI()
                    }
                })
            }
        })
    }

    /**
     * Setup UI
     */
    internal fun setupUI() {
        /** Summary */
        nameTextView.text = shop.name
        descriptionTextView.text = shop.description
        addressTextView.text = shop.address
        phoneTextView.text = shop.phone
        // Expects the shop's destination to exist locally; the !! throws if Destination.get
        // returns null.
        destinationTextView.text = Destination.get(shop.destinationID)!!.name

        /** Carousel */
        val photoList = arrayListOf<String?>()
        shop.photos.forEach { photoList.add(it.photoURL) }
        // With no photos the list becomes [null], so the carousel still shows one page.
        if (photoList.size == 0) { photoList.add(null) }
        val adapter = ImageAdapter(this@ShopDetailsActivity, photoList, false)
        viewPager.adapter = adapter
        runnable = adapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        /** Photo */
        if (shop.photos.size == 0) photoLayout.visibility = View.GONE
        else {
            photoLayout.visibility = View.VISIBLE
            // The strip reuses the same URL list as the carousel.
            photoRecyclerView.adapter = PhotoAdapter(this, photoList, true)
            photoRecyclerView.layoutManager = GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false)
            // The more-photos link appears only above five photos: 6 shows it, 5 hides it.
            if (shop.photos.size > 5) morePhotoLayout.visibility = View.VISIBLE else morePhotoLayout.visibility = View.GONE
        }
    }

    /**
     * More Photo layout on click
     */
    fun morePhotoLayoutOnClick(view: View) {
        val intent = Intent(this, PhotoIndexActivity::class.java)
        intent.putExtra("id", shop.id)
        intent.putExtra("type", "shop")
        startActivity(intent)
    }

    /**
     * Add Photo button on click
     */
    fun addPhotoButtonOnClick(view: View) {
        val intent = Intent(this, UploadPhotoActivity::class.java)
        intent.putExtra("id", shop.id)
        intent.putExtra("type", "shop")
        intent.putExtra("code", Constant.SHOP_TYPE_CODE)
        // Request code 1 is fixed; onActivityResult ignores the code, result and data and simply
        // redraws.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setupUI()
    }

    /**
     * For auto scroll carousel
     */
    override fun onResume() {
        super.onResume()
        // The first carousel step runs 2500 ms after the screen resumes.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback and message on this handler, stopping the
        // carousel while paused.
        handler.removeCallbacksAndMessages(null)
    }
}
