/*
 * Shows the moments screen: an auto-scrolling banner carousel, a vertical list of active moments
 * with the newest first, and a horizontal row of suggested profiles. The profiles are filtered by
 * two gender toggles and ordered by follower count. onAttach stores the context that every other
 * method uses, and onCreateView wires the views and calls setupUI, which creates the moments query
 * that syncData and the change listener rely on. syncData fetches moments and users from the API,
 * writes them to Realm and rebuilds the lists. The banner runnable is posted in onResume and
 * removed in onPause.
 */
package destination.id.android.activities.moments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.activities.profiles.SearchProfileActivity
import destination.id.android.adapters.ImageAdapter
import destination.id.android.adapters.MomentAdapter
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Banner
import destination.id.android.models.Moment
import destination.id.android.models.User

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import me.relex.circleindicator.CircleIndicator

class MomentIndexFragment : Fragment() {

    /**
     * Sync Preferences key
     */
    val key = "moments"

    /**
     * Set in onAttach, which runs before onCreateView, so every method below can use it; a null
     * context there throws instead.
     */
    lateinit var fragmentContext: Context
    /**
     * Created along with the fragment; it only runs the banner auto-scroll runnable.
     */
    val handler = Handler()
    /**
     * Returned by the banner adapter's setAutoScroll in onCreateView, so it must be assigned
     * before onResume posts it and onPause removes it.
     */
    lateinit var runnable: Runnable
    /**
     * Gender toggles for the suggested profiles: includeMaleUser matches gender 1 and
     * includeFemaleUser matches gender 2. genderLayoutOnClick never lets both become false, and
     * only male starts selected.
     */
    var includeMaleUser = true
    var includeFemaleUser = false

    // UI components
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var momentRecyclerView: RecyclerView
    lateinit var userRecyclerView: RecyclerView

    // Realm Data
    lateinit var moments: RealmResults<Moment>
    /**
     * Reassigned by every setUserRecyclerView call. RecyclerViewAdapter reads this field directly,
     * so each new query is paired with a new adapter.
     */
    lateinit var users: RealmResults<User>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.moment_fragment, container, false)

        // Recycler Views
        momentRecyclerView = view.findViewById(R.id.momentRecyclerView)
        userRecyclerView = view.findViewById(R.id.userRecyclerView)

        // Swipe Layout
        swipeRefreshLayout = view.findViewById(R.id.swipe_layout)

        // Banner
        val viewPager = view.findViewById<ViewPager>(R.id.pager)
        val indicator = view.findViewById<CircleIndicator>(R.id.indicator)

        // RealmResults
        val bannerPhotoURLs = ArrayList<String>()
        // Only banners of type 3 are shown, with their photo URLs in the order getByType returns
        // them.
        for (banner in Banner.getByType(3)) {
            bannerPhotoURLs.add(banner.photoURL)
        }
        // Set image adapter
        val adapter = ImageAdapter(fragmentContext, bannerPhotoURLs, true)
        viewPager.adapter = adapter

        // Animate image
        runnable = adapter.setAutoScroll(viewPager, handler)

        // Set ViewPager Indicator
        indicator.setViewPager(viewPager)

        // Travel Layout
        view.findViewById<View>(R.id.travel_layout).setOnClickListener {
            val intent = Intent(fragmentContext, MomentTravelIndexActivity::class.java)
            startActivity(intent)
        }
        // Search
        view.findViewById<View>(R.id.search_layout).setOnClickListener {
            val intent = Intent(fragmentContext, SearchProfileActivity::class.java)
            startActivity(intent)
        }
        // Add Moment
        view.findViewById<View>(R.id.add_moment).setOnClickListener {
            val intent = Intent(fragmentContext, AddMomentActivity::class.java)
            startActivityForResult(intent, 1)
        }

        // Male Layout
        val maleLayout = view.findViewById<View>(R.id.male_layout)
        maleLayout.setOnClickListener {
            genderLayoutOnClick(true, maleLayout)
        }
        // Female Layout
        val femaleLayout = view.findViewById<View>(R.id.female_layout)
        femaleLayout.setOnClickListener {
            genderLayoutOnClick(false, femaleLayout)
        }

        // Setup Recycler View
        setupUI()

        // Refresh Listener
        swipeRefreshLayout.setOnRefreshListener {
            // The spinner is turned off again in syncData's completion callback, whatever the
            // outcome.
            swipeRefreshLayout.isRefreshing = true
            syncData()
        }

        // Retrieve Data
        val showDialog = moments.size == 0
        // setupUI must run first because it creates moments. Kotlin's or evaluates both sides, so
        // Sync.isNeeded is always called, and an empty local list forces a sync even when the last
        // one is recent: zero moments gives showDialog true, so syncData runs.
        if (Sync.isNeeded(fragmentContext, key, 60) or showDialog) {
            syncData()
        }
        // Listen changes
        moments.addChangeListener { _ ->
            setupUI()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listener added in onCreateView so that a later Realm change doesn't rebuild
        // views that are gone.
        moments.removeAllChangeListeners()
    }

    /**
     * Toggles one gender filter, recolours its layout and refreshes the suggested profiles. The
     * first check blocks turning off the only selected gender. With male on and female off,
     * tapping male shows an alert and changes nothing. Tapping female instead paints it orange and
     * sets includeFemaleUser, so the next query matches gender 1 or 2. The API level requirement
     * comes from setting View.background.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun genderLayoutOnClick(isMale: Boolean, layout: View) {
        if ((isMale && includeMaleUser && !includeFemaleUser) || (!isMale && !includeMaleUser && includeFemaleUser)) {
            Alert.dialog(fragmentContext, "Maaf minimal pilih satu jenis kelamin")
            return
        }
        // Change layout color
        if (isMale) {
            // The background shows the state being switched to: gray when turning off, orange when
            // turning on.
            if (includeMaleUser) {
                layout.background = ContextCompat.getDrawable(fragmentContext, R.drawable.gray_fill)
            } else {
                layout.background = ContextCompat.getDrawable(fragmentContext, R.drawable.orange_fill)
            }
            // Switch includeMaleUser
            includeMaleUser = !includeMaleUser
        }
        else {
            if (includeFemaleUser) {
                layout.background = ContextCompat.getDrawable(fragmentContext, R.drawable.gray_fill)
            } else {
                layout.background = ContextCompat.getDrawable(fragmentContext, R.drawable.orange_fill)
            }
            // Switch includeFemaleUser
            includeFemaleUser = !includeFemaleUser
        }
        // Update recycler view
        setUserRecyclerView()
    }

    fun setUserRecyclerView() {
        Log.e("male", includeMaleUser.toString())
        Log.e("male", includeFemaleUser.toString())
        // Builds the query on the default Realm. When both toggles are on, the two gender
        // conditions are grouped so that the id exclusion below applies to both.
        val query = Realm.getDefaultInstance()?.where(User::class.java)
        if (includeMaleUser && includeFemaleUser) {
            query?.beginGroup()?.equalTo("gender", 1)?.or()?.equalTo("gender", 2)?.endGroup()
        }
        else if (includeMaleUser) {
            query?.equalTo("gender", 1)
        }
        else if (includeFemaleUser) {
            query?.equalTo("gender", 2)
        }
        // A signed-in user's own profile, found by the id stored in Preferences, is left out of
        // the suggestions.
        if (Session.isAuthenticated(fragmentContext)) {
            query?.notEqualTo("id", Preferences(fragmentContext).getInt("id"))
        }
        users = query?.findAllSorted("totalFollowers", Sort.DESCENDING)!!
        userRecyclerView.adapter = RecyclerViewAdapter()
        // A one-span horizontal grid lays the profiles out as a single scrolling row.
        userRecyclerView.layoutManager = GridLayoutManager(fragmentContext, 1, GridLayoutManager.HORIZONTAL, false)
        userRecyclerView.isNestedScrollingEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // Starts the banner auto-scroll after 2500 ms; onPause removes the pending runnable while
        // the fragment is not in the foreground.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    /**
     * AddMomentActivity and ProfileDialog are both started with request code 1. Every result,
     * whatever its codes, rebuilds the lists so that returned changes show.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setupUI()
    }

    /**
     * Rebuilds both lists with new adapters. It is called on create, on each moments change, after
     * a successful sync and after a started activity returns.
     */
    fun setupUI() {
        // Moment: queried once and kept, so the change listener added in onCreateView stays on
        // the results that the list shows
        if (!this::moments.isInitialized) moments = Realm.getDefaultInstance()?.where(Moment::class.java)
                ?.equalTo("isActive", true)?.findAllSorted("created", Sort.DESCENDING)!!
        momentRecyclerView.adapter = MomentAdapter(fragmentContext, moments)
        momentRecyclerView.layoutManager = LinearLayoutManager(fragmentContext)
        momentRecyclerView.isNestedScrollingEnabled = false

        // Suggest Profiles
        setUserRecyclerView()
    }

    /**
     * Fetches moments/latest and stores the result. The loading dialog is shown only when no
     * moments are stored yet; otherwise the swipe spinner, if active, is the only feedback.
     */
    fun syncData() {
        val showDialog = moments.size == 0

        val dialog = LoadingDialog(fragmentContext)
        if (showDialog) {
            dialog.show()
        }

        // Retrieve Data from API
        API.prepareGetRequest(fragmentContext, "moments/latest", API.getJSONParams(fragmentContext))!!
                .setCallback(object : FutureCallback<Response<JsonObject>> {
                    override fun onCompleted(error: Exception?, response: Response<JsonObject>?) {
                        // The refresh spinner and dialog are cleared before the response is
                        // handled, so they close on failure as well as on success.
                        swipeRefreshLayout.isRefreshing = false
                        if (showDialog) Utils.dismissDialog(dialog)
                        API.handleIonResponse(fragmentContext, response, object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                // Moments, users and the sync time are written in one transaction,
                                // so the time that marks the data fresh is saved together with it.
                                // The write also triggers the moments change listener in addition
                                // to the direct setupUI call.
                                Realm.getDefaultInstance().executeTransaction { realm: Realm ->
                                    Moment.fromJSONArray(realm, response.getAsJsonArray("moments"), true)
                                    User.fromJSONArray(realm, response.getAsJsonArray("users"))
                                    // Save Time
                                    Sync.setSyncTime(fragmentContext, key)
                                }
                                // Update UI
                                setupUI()
                            }
                        })
                    }
                })
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A null context is rejected at once, since fragmentContext is non-null and used
        // throughout.
        fragmentContext = context ?: throw NullPointerException()
    }

    /**
     * Binds the suggested profiles from the fragment's current users results, showing a photo and
     * a first name per item.
     */
    inner class RecyclerViewAdapter: RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val user = users[position]
            holder.id = user.id
            // Image
            if (!user.photoURL.isNullOrEmpty()) {
                // The photo is loaded only when a URL is present; the placeholder is set on every
                // bind.
                holder.photo.setImageURI(Uri.parse(user.photoURL))
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            // Name
            val name = user.name
            // Shows only the text before the first space. A name without spaces is shown whole,
            // and an empty name stays empty.
            holder.nameTextView.text = name.split(" ")[0]
        }

        override fun getItemCount(): Int = users.size
    }

    /**
     * Keeps the bound user's id so that a tap opens ProfileDialog for that user; its result comes
     * back through onActivityResult with request code 1.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set in onBindViewHolder; it stays 0 until the first bind.
         */
        var id: Int = 0

        val photo: SimpleDraweeView = view.findViewById(R.id.photo)
        val nameTextView: TextView = view.findViewById(R.id.name)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val intent = Intent(fragmentContext, ProfileDialog::class.java)
            intent.putExtra("id", id)
            startActivityForResult(intent, 1)
        }
    }
}
