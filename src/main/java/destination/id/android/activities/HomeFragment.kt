/*
 * Builds the home screen: a fragment that reads active news, destinations, blogs, tips and asks
 * from the default Realm and shows each in its own RecyclerView, alongside a banner slider and a
 * single banner ad. onAttach stores the context that onCreateView and setupUI later use for
 * adapters, intents and dialogs, so attachment must come first. onCreateView binds the views and
 * click targets, fills the slider, and then calls setupUI. setupUI queries Realm, installs
 * adapters and layout managers, and runs again whenever the ask or blog results change. The
 * slider's auto-scroll runnable is posted in onResume and removed in onPause, and onDestroyView
 * drops the Realm change listeners.
 */
package destination.id.android.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

import destination.id.android.R
import destination.id.android.activities.asks.AllAskActivity
import destination.id.android.activities.blogs.AllBlogActivity
import destination.id.android.activities.blogs.BlogDetailsActivity
import destination.id.android.activities.destinations.DestinationDetailsActivity
import destination.id.android.activities.newses.NewsDetailsActivity
import destination.id.android.activities.newses.NewsIndexActivity
import destination.id.android.activities.tips.TipsDetailsActivity
import destination.id.android.adapters.AskAdapter
import destination.id.android.adapters.GridSpacingItemDecoration
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.Alert
import destination.id.android.models.Ask
import destination.id.android.models.Banner
import destination.id.android.models.Blog
import destination.id.android.models.Destination
import destination.id.android.models.News
import destination.id.android.models.Tips

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

class HomeFragment : Fragment() {
    /**
     * Auto-scroll step returned by ImageAdapter.setAutoScroll in onCreateView; onResume posts it
     * and onPause cancels it, so it must be set before the first onResume.
     */
    lateinit var runnable: Runnable
    /**
     * Created with no Looper argument, so posted work runs on the thread that constructs the
     * fragment, normally the main thread.
     */
    val handler = Handler()
    lateinit var viewPager: ViewPager
    lateinit var circleIndicator: CircleIndicator
    /**
     * Each of these live result fields is replaced on every setupUI call; the inner adapters read
     * the current field at bind time, not a copy taken when they were created.
     */
    lateinit var newses: RealmResults<News>
    lateinit var newsRecyclerView: RecyclerView
    lateinit var askRecyclerView: RecyclerView
    lateinit var blogRecyclerView: RecyclerView
    lateinit var tipsRecyclerView: RecyclerView
    lateinit var destinationRecyclerView: RecyclerView
    /**
     * Opened when the fragment is constructed and shared by every query in setupUI.
     */
    val realm = Realm.getDefaultInstance()
    lateinit var destinations: RealmResults<Destination>
    lateinit var tips: RealmResults<Tips>
    lateinit var blogs: RealmResults<Blog>
    lateinit var asks: RealmResults<Ask>
    lateinit var bannerAds: SimpleDraweeView
    /**
     * Set in onAttach; reading it before attachment throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentContext: Context

    /**
     * The bound id is stored on the holder, so a click on a recycled view opens the item it shows
     * now, not the one it was created for.
     */
    inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val photo: SimpleDraweeView
        val nameTextView: TextView
        var id: Int = 0

        override fun onClick(view: View) {
            val intent = Intent(fragmentContext, NewsDetailsActivity::class.java)
            // Every details intent in this fragment passes the item's id under the same "id" key.
            intent.putExtra("id", id)
            startActivity(intent)
        }

        init {
            photo = view.findViewById(R.id.photo)
            nameTextView = view.findViewById(R.id.name)
            view.setOnClickListener(this)
        }
    }

    inner class NewsRecyclerViewAdapter : RecyclerView.Adapter<NewsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            return NewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_item, parent, false))
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val news = newses.get(position)!!
            holder.id = news.id
            // The image is requested only when the first photo's URL is non-empty, while the
            // placeholder is set on every bind.
            if (news.photos.first().photoURL.isNullOrEmpty().not()) {
                holder.photo.setImageURI(Uri.parse(news.photos.first().photoURL))
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = news.title
        }

        /**
         * Caps the news strip at 12 items: 20 results show 12 and 7 show 7. With the two-row grid
         * that setupUI picks above 6 items, 12 items fill 6 columns.
         */
        override fun getItemCount(): Int {
            return if (newses.size > 12) {
                12
            } else {
                newses.size
            }
        }
    }

    inner class TipsViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val photo: SimpleDraweeView
        val nameTextView: TextView
        var id: Int = 0

        override fun onClick(view: View) {
            val intent = Intent(fragmentContext, TipsDetailsActivity::class.java)
            intent.putExtra("id", id)
            startActivity(intent)
        }

        init {
            photo = view.findViewById(R.id.photo)
            nameTextView = view.findViewById(R.id.name)
            view.setOnClickListener(this)
        }
    }

    inner class TipsRecyclerViewAdapter : RecyclerView.Adapter<TipsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipsViewHolder {
            return TipsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tips_item, parent, false))
        }

        override fun onBindViewHolder(holder: TipsViewHolder, position: Int) {
            // This local val shadows the tips field inside the method, so from here on tips is a
            // single item.
            val tips = tips[position]!!
            holder.id = tips.id
            holder.photo.setImageURI(Uri.parse(tips.iconURL))
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = tips.title
        }

        // the two-column grid is only shown with full rows
        override fun getItemCount(): Int {
            // Worked cases: 5 tips show 4, 3 show 2 and 1 shows none, which keeps the 2-span grid
            // from setupUI free of half rows.
            return if (tips.size >= 4) {
                4
            } else if (tips.size >= 2) {
                2
            } else {
                0
            }
        }
    }

    inner class DestinationViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val photo: SimpleDraweeView
        val nameTextView: TextView
        var id: Int = 0

        override fun onClick(view: View) {
            val intent = Intent(fragmentContext, DestinationDetailsActivity::class.java)
            intent.putExtra("id", id)
            startActivity(intent)
        }

        init {
            photo = view.findViewById(R.id.photo)
            nameTextView = view.findViewById(R.id.name)
            view.setOnClickListener(this)
        }
    }

    inner class DestinationRecyclerViewAdapter : RecyclerView.Adapter<DestinationViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DestinationViewHolder {
            return DestinationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_destination_item, parent, false))
        }

        override fun onBindViewHolder(holder: DestinationViewHolder, position: Int) {
            val destination = destinations.get(position)!!
            holder.id = destination.id
            if (destination.photoURL.isNullOrEmpty().not()) {
                holder.photo.setImageURI(Uri.parse(destination.photoURL))
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = destination.name
        }

        /**
         * At most 6 destinations, which the 3-column grid from setupUI lays out as two rows; the
         * query sorts by totalViewers descending, so these are the most viewed.
         */
        override fun getItemCount(): Int {
            return if (destinations.size > 6) {
                6
            } else {
                destinations.size
            }
        }
    }

    inner class BlogViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val photo: SimpleDraweeView
        val titleTextView: TextView
        val createdTextView: TextView
        val totalReviewsTextView: TextView
        val totalViewersTextView: TextView

        var id: Int = 0
        var type: Int = 0

        override fun onClick(view: View) {
            val intent = Intent(fragmentContext, BlogDetailsActivity::class.java)
            intent.putExtra("id", id)
            startActivity(intent)
        }

        init {
            photo = view.findViewById(R.id.photo)
            titleTextView = view.findViewById(R.id.title)
            createdTextView = view.findViewById(R.id.created)
            totalReviewsTextView = view.findViewById(R.id.total_reviews)
            totalViewersTextView = view.findViewById(R.id.total_viewers)
            view.setOnClickListener(this)
        }
    }

    inner class BlogRecyclerViewAdapter : RecyclerView.Adapter<BlogViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogViewHolder {
            return BlogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_blog_item, parent, false))
        }

        override fun onBindViewHolder(holder: BlogViewHolder, position: Int) {
            val blog = blogs.get(position)!!
            holder.id = blog.id
            if (blog.photo.isNullOrEmpty().not()) {
                // The string goes straight to SimpleDraweeView, which parses it into a Uri itself.
                holder.photo.setImageURI(blog.photo)
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.titleTextView.text = blog.title
            // createdTextView receives the blog author's name.
            holder.createdTextView.text = blog.user.name
            holder.totalViewersTextView.text = blog.totalViewers.toString()
            holder.totalReviewsTextView.text = blog.totalReviews.toString()
        }

        /**
         * Shows at most the 5 newest blogs, since the query sorts them by created descending.
         */
        override fun getItemCount(): Int {
            return if (blogs.size > 5) {
                5
            } else {
                blogs.size
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.home_fragment, container, false)

        newsRecyclerView = view.findViewById(R.id.newsRecyclerView)
        blogRecyclerView = view.findViewById(R.id.blogRecyclerView)
        tipsRecyclerView = view.findViewById(R.id.tipsRecyclerView)
        destinationRecyclerView = view.findViewById(R.id.destinationRecyclerView)
        askRecyclerView = view.findViewById(R.id.askRecyclerView)
        viewPager = view.findViewById(R.id.viewPager)
        circleIndicator = view.findViewById(R.id.circleIndicator)
        bannerAds = view.findViewById(R.id.banner_ads)

        // Opens no new activity: it switches MainActivity to its destination tab and selects the
        // matching bottom navigation item so the highlighted tab agrees. The cast assumes the host
        // activity is MainActivity.
        view.findViewById<View>(R.id.more_destination_layout).setOnClickListener {
            (context as MainActivity).setFragment(R.id.destination_tab)
            val bottomNavigationView = (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            bottomNavigationView.selectedItemId = R.id.destination_tab
        }

        view.findViewById<View>(R.id.more_news_layout).setOnClickListener {
            val newsIndexActivity = Intent(fragmentContext,
                NewsIndexActivity::class.java)
            startActivity(newsIndexActivity)
        }

        view.findViewById<View>(R.id.more_blog_layout).setOnClickListener {
            val blogIndexActivity = Intent(fragmentContext,
                AllBlogActivity::class.java)
            startActivity(blogIndexActivity)
        }

        view.findViewById<View>(R.id.more_ask_layout).setOnClickListener {
            val askActivity = Intent(fragmentContext,
                AllAskActivity::class.java)
            startActivity(askActivity)
        }

        // Same tab switch as the more-destinations link.
        view.findViewById<View>(R.id.searchLayout).setOnClickListener {
            (context as MainActivity).setFragment(R.id.destination_tab)
            val bottomNavigationView = (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            bottomNavigationView.selectedItemId = R.id.destination_tab
        }

        view.findViewById<View>(R.id.call_center).setOnClickListener {
            // ACTION_SENDTO with a mailto URI targets only email apps; Uri.encode keeps the space
            // in the subject intact inside the query.
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:support@travelapp.example?subject=" + Uri.encode("Hello Support"))
            // When no app handles the intent, startActivity throws ActivityNotFoundException, and
            // this turns it into an alert dialog.
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                Alert.dialog(fragmentContext, "Tidak ada aplikasi email untuk menghubungi Call Center")
            }
        }

        // Slider image URLs, in the order Banner.getByType returns them.
        val banners = ArrayList<String>()

        // banner type 1: home slider
        Banner.getByType(1).forEach {
            banners.add(it.photoURL)
        }

        val imageAdapter = ImageAdapter(fragmentContext, banners, false)

        viewPager.adapter = imageAdapter
        // setAutoScroll hands back the runnable without it being posted here; onResume, which
        // follows onCreateView, posts it.
        runnable = imageAdapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        // banner type 6: home banner ad
        val bannerAdsArrayList = Banner.getByType(6)
        // Only the first type-6 banner is shown; when there is none, the ad view is left
        // untouched.
        if (bannerAdsArrayList.size > 0) {
            val bannerAdsBanner = bannerAdsArrayList.first()
            bannerAds.setImageURI(Uri.parse(bannerAdsBanner.photoURL))
            val hierarchy = bannerAds.hierarchy
            // CENTER_CROP fills the view and crops the overflow instead of leaving empty bands.
            hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
            bannerAds.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
        }

        // setupUI uses the RecyclerView fields bound above, so it must run after them.
        setupUI()

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The !! makes attachment with a null context fail here instead of at a later use of
        // fragmentContext.
        this.fragmentContext = context!!
    }

    override fun onResume() {
        super.onResume()
        // Starts auto-scroll 2500 ms after every resume; onPause removes the pending post while
        // the fragment is not in front.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the live results from their listeners so no further setupUI call is triggered
        // after the view is gone.
        asks.removeAllChangeListeners()
        blogs.removeAllChangeListeners()
        newses.removeAllChangeListeners()
        destinations.removeAllChangeListeners()
        tips.removeAllChangeListeners()
    }

    private fun setupUI() {
        // A change listener can fire after the fragment is detached; returning here keeps setupUI
        // from using fragmentContext and the views in that state.
        if (!isAdded) {
            return
        }
        newses = realm.where(News::class.java).equalTo("isActive", true).findAllSorted("created", Sort.DESCENDING)
        destinations = realm.where(Destination::class.java).equalTo("isActive", true).findAllSorted("totalViewers", Sort.DESCENDING)
        // The results of the last build lose their listeners before new ones are queried.
        if (this::asks.isInitialized) asks.removeAllChangeListeners()
        if (this::blogs.isInitialized) blogs.removeAllChangeListeners()
        blogs = realm.where(Blog::class.java).equalTo("isActive", true).findAllSorted("created", Sort.DESCENDING)
        // Only the tips of the last sync are active; they keep the query's natural order.
        tips = realm.where(Tips::class.java).equalTo("isActive", true).findAll()
        asks = realm.where(Ask::class.java).equalTo("isActive", true).findAllSorted("created", Sort.DESCENDING)


        // Any change to the active asks or blogs rebuilds every list by calling setupUI again,
        // which re-queries all five result sets and installs fresh adapters. The removal before
        // the queries keeps one listener per result set across rebuilds.
        asks.addChangeListener(object : RealmChangeListener<RealmResults<Ask>> {
            override fun onChange(results: RealmResults<Ask>) {
                // reset the ui
                setupUI()
            }
        })

        blogs.addChangeListener(object : RealmChangeListener<RealmResults<Blog>> {
            override fun onChange(results: RealmResults<Blog>) {
                // reset the ui
                setupUI()
            }
        })

        // A new adapter on every call; it reads the newses field when it binds.
        newsRecyclerView.adapter = NewsRecyclerViewAdapter()
        newsRecyclerView.isFocusable = false
        newsRecyclerView.isNestedScrollingEnabled = false

        // More than 6 news items use two horizontal rows, otherwise one: 10 items fill 2 rows of 5
        // columns, and 4 items fill a single row of 4.
        if (newses.size > 6) {
            newsRecyclerView.layoutManager = GridLayoutManager(fragmentContext, 2, LinearLayoutManager.HORIZONTAL, false)
            // The count check stops repeated setupUI calls from stacking one spacing decoration on
            // top of another.
            if (newsRecyclerView.itemDecorationCount == 0) newsRecyclerView.addItemDecoration(GridSpacingItemDecoration(2, 5, false))
        } else {
            newsRecyclerView.layoutManager = GridLayoutManager(fragmentContext, 1, LinearLayoutManager.HORIZONTAL, false)
        }

        blogRecyclerView.adapter = BlogRecyclerViewAdapter()
        blogRecyclerView.layoutManager = LinearLayoutManager(activity)
        blogRecyclerView.isFocusable = false
        blogRecyclerView.isNestedScrollingEnabled = false

        // Unlike the inner adapters, AskAdapter is handed the current asks results when it is
        // constructed.
        askRecyclerView.adapter = AskAdapter(fragmentContext, asks, true)
        askRecyclerView.layoutManager = LinearLayoutManager(activity)
        askRecyclerView.isFocusable = false
        askRecyclerView.isNestedScrollingEnabled = false

        destinationRecyclerView.adapter = DestinationRecyclerViewAdapter()
        // Three columns, so the 6-item cap in DestinationRecyclerViewAdapter gives at most two
        // rows.
        destinationRecyclerView.layoutManager = GridLayoutManager(fragmentContext, 3, LinearLayoutManager.VERTICAL, false)
        destinationRecyclerView.isFocusable = false
        destinationRecyclerView.isNestedScrollingEnabled = false

        tipsRecyclerView.adapter = TipsRecyclerViewAdapter()
        tipsRecyclerView.layoutManager = GridLayoutManager(fragmentContext, 2, GridLayoutManager.VERTICAL, false)
        tipsRecyclerView.isFocusable = false
        // The same count guard as the news list, so rebuilds never add a second spacing
        // decoration.
        if (tipsRecyclerView.itemDecorationCount == 0) tipsRecyclerView.addItemDecoration(GridSpacingItemDecoration(2, 5, false))
        tipsRecyclerView.isNestedScrollingEnabled = false
    }
}
