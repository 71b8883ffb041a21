/*
 * Shows one news item, chosen by the "id" intent extra, from the local Realm store: title,
 * content, dates, a photo pager and the favorite state. setupUI reads everything from the stored
 * News and the stored NewsFavorite, and is re-run after each network write so the screen picks up
 * what was just saved. syncNewses fetches the item from the server, stores it and records a sync
 * time under "news:<id>". The favorite icon either removes the existing NewsFavorite or posts a
 * new one. The pager's auto-scroll runnable is posted in onResume and cleared in onPause.
 */
package destination.id.android.activities.newses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.App
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Session
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.News
import destination.id.android.models.NewsFavorite

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_news_details.*

class NewsDetailsActivity : AppCompatActivity() {

    lateinit var news: News
    var newsFavorite: NewsFavorite? = null
    var key = ""
    // Assigned by setupUI, which onCreate calls before onResume posts it, so it is set by the time
    // it is first used.
    lateinit var runnable: Runnable
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_details)

        // A missing extra gives 0, which is passed to News.get as is.
        news = News.get(intent.getIntExtra("id", 0))
        // For id 12 this is "news:12", the same key Sync.isNeeded checks and Sync.setSyncTime
        // writes after a successful fetch.
        key = "news:" + news.id

        // Cached data is shown first, before any network request finishes.
        setupUI()

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncNewses()
        }

        val noPhotos = news.photos.size == 0
        // `or` does not short-circuit, so Sync.isNeeded is called even when the item has no
        // photos; either condition triggers a fetch.
        if (noPhotos or Sync.isNeeded(this, key, 60)) {
            syncNewses()
        }
    }

    fun syncNewses() {

        val future = API.prepareGetRequest(this, "newses/" + news.id, API.getJSONParams(this))

        // The refresh spinner is cleared first, for any outcome, before the response is passed to
        // handleIonResponse.
        future!!.setCallback { e, response ->

            swipeRefreshLayout.isRefreshing = false

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val realm = Realm.getDefaultInstance()

                    // Storing the news and its sync time in one transaction means the time is
                    // recorded only together with the saved data.
                    realm.executeTransaction {
                        News.fromJSON(response, realm)
                        Sync.setSyncTime(this@NewsDetailsActivity, key)
                    }

                    setupUI()
                }
            })
        }

    }

    @Suppress("UNUSED_PARAMETER")
    fun shareIconOnClick(view: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The shared text is the title, the display date, a blank line, the content, another blank
        // line and the store URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
            news.title + '\n' +
            DateUtils.toDisplayString(news.created) + "\n\n" +
            news.content + "\n\n" + App.PLAYSTORE_URL)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, "Share via"))
    }

    @Suppress("UNUSED_PARAMETER")
    fun originalLinkOnClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(news.originalLink)
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun favIconOnClick(view: View) {

        if (!Session.isAuthenticated(this)) {
            Alert.dialog(this, "Silahkan login terlebih dahulu")
            return
        }

        // newsFavorite comes from setupUI's query, so a click removes an existing favorite and
        // otherwise adds one; removal refreshes the UI through onFinish.
        if (newsFavorite != null) {
            Utils.removeFavorite(this, newsFavorite!!, object : Utils.responseHandler {
                override fun onFinish() {
                    setupUI()
                }
            })
            return
        }

        val params = API.getJSONParams(this)
        params.addProperty("news", news.id)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val future = API.preparePostRequest(this, "favorites/add-news", params)

        // The loading dialog is dismissed before the response is handled.
        future!!.setCallback { e, response ->

            loadingDialog.dismiss()

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    realm.executeTransaction {
                        // Once this record is stored, the query in setupUI finds it and the icon
                        // switches to the filled drawable.
                        NewsFavorite.fromJSON(response, realm)
                    }

                    setupUI()
                }
            })

        }

    }

    internal fun setupUI() {
        titleTextView.text = news.title
        contentTextView.text = news.content

        createdTextView.text = "PapaTrip posted at " + DateUtils.toDisplayString(news.created)

        // With both fields set this gives "<createdBy> (<date>)"; with only the date it gives
        // "(<date>)"; with neither it stays empty and the view is hidden.
        var creator = ""
        if (news.createdBy != null && news.createdBy!!.isNotEmpty()) {
            creator += news.createdBy + " "
        }
        if (news.originalCreated != null) {
            creator += "(${DateUtils.toDisplayString(news.originalCreated!!)})"
        }

        if (creator.isEmpty()) {
            createdByTextView.visibility = View.GONE
        }
        else {
            createdByTextView.visibility = View.VISIBLE
            createdByTextView.text = creator
        }

        val photos = ArrayList<String?>()
        for (photo in news.photos) {
            photos.add(photo.photoURL)
        }
        // The pager shows a placeholder page when the news has no photos
        if (photos.size == 0) {
            photos.add(null)
        }

        // Each call builds a new adapter and replaces runnable with that adapter's auto-scroll
        // task.
        val adapter = ImageAdapter(this, photos, false)
        viewPager.adapter = adapter
        runnable = adapter.setAutoScroll(viewPager, handler)
        circleIndicator.setViewPager(viewPager)

        // Matches on the nested news.id field; the result is null when the item is not a favorite.
        newsFavorite = Realm.getDefaultInstance()
            .where(NewsFavorite::class.java)
            .equalTo("news.id", news.id)
            .findFirst()

        if (newsFavorite == null) {
            favIcon.setImageResource(R.drawable.ic_favorite_stroke)
        }
        else {
            favIcon.setImageResource(R.drawable.ic_favorite_fill)
        }

        if (news.originalLink.isNullOrEmpty()) {
            orginalLinkLayout.visibility = View.GONE
        }
        else {
            orginalLinkLayout.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The first auto-scroll step runs 2500 ms after the screen resumes.
        handler.postDelayed(runnable, 2500)
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending callback on this handler, including the auto-scroll
        // task.
        handler.removeCallbacksAndMessages(null)
    }

}
