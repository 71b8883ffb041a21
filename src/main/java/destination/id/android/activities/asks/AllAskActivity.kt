/*
 * Shows every active ask, newest first, under a carousel of type-2 banners that scrolls by itself.
 * syncData fetches "asks" from the server, writes them to Realm, records the sync time, and then
 * calls setupUI. setupUI reads Realm again and builds a new list adapter. A sync runs on create
 * when Sync.isNeeded allows it, and on each swipe-to-refresh. The list is also rebuilt on create
 * and after returning from AddAskActivity. The carousel runnable is posted in onResume and removed
 * in onPause.
 */
package destination.id.android.activities.asks

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.adapters.AskAdapter
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.API
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Ask
import destination.id.android.models.Banner

import io.realm.Realm
import io.realm.Sort

import me.relex.circleindicator.CircleIndicator

class AllAskActivity : AppCompatActivity() {

    val handler: Handler = Handler()

    /**
     * Assigned in onCreate, which always runs before onResume and onPause use it.
     */
    lateinit var runnable: Runnable

    /**
     * Key for the sync-time check and record; the endpoint and the JSON array name are separate
     * "asks" literals.
     */
    val key: String = "asks"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_ask)

        // Takes the photo URL of each type-2 banner, in the order getByType returns them, as the
        // carousel pages.
        var banner: List<Banner> = Banner.getByType(2)
        var banners: ArrayList<String> = ArrayList()
        for(b in banner){
            banners.add(b.photoURL)
        }
        var adapter = ImageAdapter(this, banners, true)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        runnable = adapter.setAutoScroll(findViewById<ViewPager>(R.id.viewPager), handler)
        findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))

        setupUI()

        // The spinner is turned on here and turned off in the sync callback.
        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            syncData()
        }

        // Without a sync, the list shows only what is already cached in Realm, as built by setupUI
        // above.
        if (Sync.isNeeded(this, key, 60))
            syncData()
    }

    fun syncData(){
        val activity: AppCompatActivity = this
        val dialog: LoadingDialog = LoadingDialog(activity)
        dialog.show()

        val request: Future<Response<JsonObject>>? = API.prepareGetRequest(activity, "asks", API.getJSONParams(activity))

        request!!.setCallback(object : com.koushikdutta.async.future.FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {

                // The spinner and dialog are cleared before the response is handled, so both close
                // even when the request fails.
                findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                Utils.dismissDialog(dialog)

                API.handleIonResponse(this@AllAskActivity, result, object : API.responseHandler {
                    override fun onSuccess(result: JsonObject) {
                        val realm: Realm = Realm.getDefaultInstance()

                        realm.executeTransaction {
                            Ask.fromJSONArray(realm, result.getAsJsonArray("asks"))
                            // This runs only after fromJSONArray returns; if that throws, no time
                            // is recorded and the next isNeeded check still asks for a sync.
                            Sync.setSyncTime(this@AllAskActivity, key)
                        }
                        realm.close()

                        setupUI()
                    }
                })

            }

        })
    }

    fun addIconOnClick(view: View){
        // Request code 1 is not checked when the result comes back.
        startActivityForResult(Intent(this, AddAskActivity::class.java), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is rebuilt for any request and result, including a cancelled add.
        setupUI()
    }

    fun setupUI(){
        var realm = Realm.getDefaultInstance()
        // Only asks with isActive true are shown, sorted by "created" with the newest first.
        var asks = realm.where(Ask::class.java).equalTo("isActive", true).findAllSorted("created", Sort.DESCENDING)

        // A new adapter is made on every call, so each sync or return from adding shows the
        // current Realm contents.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = AskAdapter(this, asks, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // The first carousel step comes 2500 ms after each resume.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // Removing the runnable on pause means the repost in onResume does not leave two scroll
        // loops running.
        handler.removeCallbacks(runnable)
    }
}
