/*
 * Shows one food entry read through Food.get using the id from the launching intent, with a map
 * marker, an auto-scrolling photo carousel, a photo strip and a review list. onCreate binds the
 * views from the stored record and may then fetch details from the server. A successful fetch
 * writes the JSON to Realm inside a transaction, records the sync time under key and calls setupUI
 * again. setupUI must run before onResume, because it assigns the runnable that onResume posts,
 * and onPause clears the handler to stop the carousel.
 */
package destination.id.android.activities.foods

import android.content.Intent
import android.os.Bundle
import android.os.Handler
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
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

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
import destination.id.android.models.Food

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_food_details.*

class FoodDetailsActivity : AppCompatActivity() {
    var googleMap: GoogleMap? = null
    val handler = Handler()
    // Reassigned on every setupUI call and posted by onResume, so onResume depends on onCreate
    // having already called setupUI.
    lateinit var runnable: Runnable
    lateinit var food: Food
    // Sync key for this entry, for example "food:12" for id 12, used both to test staleness and to
    // record the last sync.
    var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_details)
        // A missing "id" extra falls back to 0.
        food = Food.get(intent.getIntExtra("id", 0))
        key = "food:" + food.id

        setupUI()
        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync {
            googleMap = it
            // Coordinates of exactly (0.0, 0.0) count as no location, so the whole location
            // section is hidden instead of showing a marker.
            if (food.latitude == 0.0 && food.longitude == 0.0) {
                locationLayout.visibility = View.GONE
            } else {
                val markerOptions = MarkerOptions()
                markerOptions.title(food.name)
                markerOptions.anchor(0.5f, 0.5f)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.food_map))
                val latLng = LatLng(food.latitude,food.longitude)
                googleMap!!.addMarker(markerOptions.position(latLng))
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17F))
                locationLayout.visibility = View.VISIBLE
            }
        }
        mapFragment.setListener(object: TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // Stops the nested scroll view from taking touches that begin on the map, so the
                // map can be panned inside the scrolling page.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncFood()
        }
        // Kotlin's infix or does not short-circuit, so Sync.isNeeded is evaluated even when photos
        // or reviews are already empty. A sync runs if any of the three conditions holds.
        if ((food.photos.size == 0) or (food.reviews.size == 0) or Sync.isNeeded(this,key,60))
            syncFood()
    }

    fun syncFood(){
        val future: Future<Response<JsonObject>>? =
                API.prepareGetRequest(this,"foods/${food.id}/details", API.getJSONParams(this) )
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // Cleared on every completion, success or failure, before the response is passed
                // to the handler.
                swipeRefreshLayout.isRefreshing = false
                API.handleIonResponse(this@FoodDetailsActivity, response, object : API.responseHandler {
                    override fun onSuccess(jsonResponse: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // Storing the record and stamping the sync time share one transaction.
                        // setupUI runs only after it completes, so the views are rebuilt from food
                        // once the write is done.
                        realm.executeTransaction {
                            Food.fromJSON(jsonResponse, realm)
                            Sync.setSyncTime(this@FoodDetailsActivity, key)
                        }
                        setupUI()
                    }
                })}
        })
    }


    fun shareIconOnClick(view: View) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        val msg = "${food.name}\n" +
                "${food.address}\n\n" +
                "${food.description}\n\n" +
                App.PLAYSTORE_URL
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    fun addReviewButtonOnClick(view: View) {
        val intent = Intent(this, AddReviewActivity::class.java)
        intent.putExtra("id",food.id)
        intent.putExtra("type","food")
        // Request code 1 is not checked on return, because onActivityResult redraws for any code
        // or result.
        startActivityForResult(intent,1)
    }

    fun setupUI() {
        nameTextView.text = food.name
        descriptionTextView.text = food.description
        addressTextView.text = food.address
        phoneTextView.text = food.phone
        destinationTextView.text = Destination.get(food.destinationID)!!.name
        rating.rating = food.rating.toFloat()

        val urls = ArrayList<String?>()
        for(photo in food.photos)
            urls.add(photo.photoURL)
        // With no photos the carousel gets a single null entry, so it still has one page.
        if(urls.size == 0)
            urls.add(null)
        val imageAdapter = ImageAdapter(this,urls,false)
        viewPager.adapter = imageAdapter
        // The runnable returned here is the one onResume schedules.
        runnable = imageAdapter.setAutoScroll(viewPager,handler)
        circleIndicator.setViewPager(viewPager)

        reviewRecyclerView.adapter = ReviewAdapter(this, food.reviews)
        reviewRecyclerView.layoutManager = LinearLayoutManager(this)

        // Tests food.photos rather than urls, since urls holds one null placeholder when there are
        // no photos.
        if(0 == food.photos.size)
            photoLayout.visibility = View.GONE
        else {
            photoLayout.visibility = View.VISIBLE
            photoRecyclerView.adapter = PhotoAdapter(this, urls,true)
            photoRecyclerView.layoutManager = GridLayoutManager(this,1,GridLayoutManager.HORIZONTAL,false)
            // The more-photos link appears only above five photos: six shows it, five hides it.
            if (food.photos.size > 5)
                morePhotoLayout.visibility = View.VISIBLE
            else
                morePhotoLayout.visibility = View.GONE
        }
    }

    fun morePhotoLayoutOnClick(view: View) {
        val intent = Intent(this, PhotoIndexActivity::class.java)
        intent.putExtra("id",food.id)
        intent.putExtra("type","food")
        startActivity(intent)
    }

    fun addPhotoButtonOnClick(view: View) {
        val intent = Intent(this, UploadPhotoActivity::class.java)
        intent.putExtra("id",food.id)
        intent.putExtra("type","food")
        intent.putExtra("code", Constant.FOOD_TYPE_CODE)
        startActivityForResult(intent,1)
    }

    override fun onResume() {
        super.onResume()
        // The first auto-scroll step fires 2500 ms after the screen resumes.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback and message on this handler, not only the
        // carousel runnable.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Redraws regardless of request or result code, so a new review or photo shows once food
        // reflects it.
        setupUI()
    }
}
