/*
 * Shows the active news items from the local Realm store as a search-filtered list, newest first,
 * above a horizontal strip of the most-viewed items, and opens NewsDetailsActivity with the tapped
 * item's id. setupUI rebuilds both result sets and attaches fresh adapters; it runs on create, on
 * every search edit or editor action, and after a successful sync. syncNewses fetches the "newses"
 * endpoint, stores the array in Realm in one transaction, records the sync time under key, then
 * rebuilds the UI. Sync runs on pull-to-refresh, and on create when the store is empty or Sync
 * reports it is due.
 */
package destination.id.android.activities.newses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.News

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_news_index.*

class NewsIndexActivity : AppCompatActivity() {

    // Both are reassigned on every setupUI call, and the adapters read them by position at bind
    // time, so each reassignment comes with new adapters.
    lateinit var newses: RealmResults<News>
    lateinit var topNewses: RealmResults<News>
    // Name under which Sync records and checks this screen's last sync time.
    val key = "newses"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_index)

        // Must run before the sync check below, because that check reads newses, which is lateinit
        // and throws if read before assignment.
        setupUI("")

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Runs on each keystroke, so every edit re-queries Realm and replaces both
                // adapters.
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        searchEditText.setOnEditorActionListener { _, _, _ ->


            setupUI(searchEditText.text.toString())

            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still takes place.
            false
        }

        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncNewses()
        }

        // Sync if needed
        if ((newses.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncNewses()
        }

    }

    fun syncNewses() {

        // Captured before the request so the callback dismisses only a dialog it actually showed.
        // The blocking dialog appears only when the store is empty, since then nothing is on
        // screen.
        val emptyData = newses.size == 0

        val dialog = LoadingDialog(this)
        if (emptyData) {
            dialog.show()
        }

        val ion = API.prepareGetRequest(this, "newses", API.getJSONParams(this))

        // The spinner is stopped and the dialog dismissed before the response is inspected, so
        // both are cleared whether the request succeeded or not.
        ion!!.setCallback { _, response ->

            swipeRefreshLayout.isRefreshing = false
            if (emptyData) {
                Utils.dismissDialog(dialog)
            }

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(json: JsonObject) {

                    // setSyncTime comes after the insert in the same block, so if the insert
                    // throws, the sync time is not recorded and the next onCreate tries again.
                    Realm.getDefaultInstance().executeTransaction {
                        News.fromJSONArray(it, json.getAsJsonArray("newses"), true)
                        Sync.setSyncTime(this@NewsIndexActivity, key)
                    }

                    // Rebuilds with no title filter so both lists show the newly stored items.
                    setupUI("")
                }
            })

        }

    }

    override fun onPause() {
        super.onPause()

        // Clears the refresh spinner when leaving the screen, since a pending callback may not
        // stop it before then.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    fun setupUI(searchText: String) {

        val query = Realm.getDefaultInstance()
                .where(News::class.java)
                .equalTo("isActive", true)

        // Order matters: the contains call below adds its condition to this same query, so the top
        // list is taken first and ignores the search. With "ab", the main list shows every active
        // item. With "abc", it shows only titles containing "abc" in any case.
        topNewses = query.findAllSorted("totalViewers", Sort.DESCENDING)

        // Only filter by title once the search text is longer than two characters
        newses = (if (searchText.length > 2) query.contains("title", searchText, Case.INSENSITIVE) else query)
                .findAllSorted("created", Sort.DESCENDING)

        // Recycler view for all newses
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false

        // Recycler view for all topNewses
        topRecyclerView.adapter = TopRecyclerViewAdapter()
        // A one-span horizontal grid gives a single row that scrolls sideways.
        topRecyclerView.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)
        topRecyclerView.isFocusable = false

    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Filled in each bind, then passed as the "id" extra when the row is tapped.
             */
            var id = 0
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)
            val dateTextView: TextView = view.findViewById(R.id.date)
            val totalViewersTextView: TextView = view.findViewById(R.id.total_viewers)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@NewsIndexActivity, NewsDetailsActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.news_index_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {

            val news = newses[position]

            holder.id = news.id

            // Only the first photo is used. If its URL is null or empty, no image URI is set,
            // leaving the placeholder set below.
            if (!news.photos.first().photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(news.photos.first().photoURL))
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = news.title
            holder.dateTextView.text = DateUtils.toDisplayString(news.created)
            holder.totalViewersTextView.text = news.totalViewers.toString()

        }

        override fun getItemCount(): Int {
            return newses.size
        }
    }

    // Mirrors RecyclerViewAdapter but reads topNewses, inflates news_item and binds only the photo
    // and title.
    inner class TopRecyclerViewAdapter : RecyclerView.Adapter<TopRecyclerViewAdapter.LinearViewHolder>() {
        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var id = 0
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@NewsIndexActivity, NewsDetailsActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.news_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {

            val news = topNewses[position]

            holder.id = news.id

            if (!news.photos.first().photoURL.isNullOrEmpty()) {
                holder.photo.setImageURI(Uri.parse(news.photos.first().photoURL))
            }
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = news.title
        }

        override fun getItemCount(): Int {
            // Follows the current topNewses, which setupUI replaces together with this adapter.
            return topNewses.size
        }
    }

}
