/*
 * Shows active blogs from the local Realm database in a searchable, pull-to-refresh list and
 * updates them from the server. onCreate fills the list, wires the search field and refresh
 * gesture, then syncs when the list is empty or Sync.isNeeded reports the "blogs" key stale with
 * 60. syncBlogs stores the server response in Realm inside a transaction, records the sync time,
 * then calls setupUI. Searching, syncing and returning from another screen all end in setupUI,
 * which reassigns the shared blogs results that the adapter reads.
 */
package destination.id.android.activities.blogs

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Blog

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class AllBlogActivity: AppCompatActivity() {
    lateinit var blogs: RealmResults<Blog>
    val key = "blogs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_blog)

        // Must run before the check below, because blogs is lateinit and reading its size before
        // assignment throws.
        setupUI("")

        (findViewById(R.id.searchEditText) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                setupUI((findViewById(R.id.searchEditText) as EditText).text.toString())
            }
        })

        (findViewById(R.id.searchEditText) as EditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                setupUI((findViewById(R.id.searchEditText) as EditText).text.toString())
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false
            }
        })

        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = true
                syncBlogs()
            }
        })

        // The non-short-circuit or evaluates both sides, so Sync.isNeeded is called even when the
        // list is already empty.
        if ((blogs.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncBlogs()
        }
    }

    fun syncBlogs() {
        // A blocking dialog appears only when nothing is cached; otherwise the swipe spinner is
        // the only indicator. The flag is captured now so the callback dismisses exactly the
        // dialog it showed.
        val showLoadingDialog = blogs.size == 0
        val dialog = LoadingDialog(this)

        if (showLoadingDialog) dialog.show()

        // The !! below throws if no request future is returned.
        val future = API.prepareGetRequest(this, "blogs", API.getJSONParams(this))

        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            // The spinner and dialog are cleared before the response is handled, so they stop
            // whatever handleIonResponse then does.
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = false
                if (showLoadingDialog) Utils.dismissDialog(dialog)

                API.handleIonResponse(this@AllBlogActivity, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()

                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(transactionRealm: Realm) {
                                Blog.fromJSONArray(realm, response.getAsJsonArray("blogs"), true)

                                // The sync time is written in the same transaction, after the
                                // blogs are stored.
                                Sync.setSyncTime(this@AllBlogActivity, key)
                            }
                        })

                        // Reloads the unfiltered list, even if the search field still holds text.
                        setupUI("")
                    }
                })
            }
        })
    }

    fun addIconOnClick(view: View) {
        // Request code 1 is not checked on return; any result leads to a reload.
        startActivityForResult(Intent(this, AddBlogActivity::class.java), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request and result codes are ignored; the list is always reloaded unfiltered.
        setupUI("")
    }

    override fun onPause() {
        super.onPause()

        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).isRefreshing = false

        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).destroyDrawingCache()

        (findViewById(R.id.swipeRefreshLayout) as CustomSwipeRefreshLayout).clearAnimation()
    }

    internal fun setupUI(searchText: String) {
        blogs = Realm.getDefaultInstance().where(Blog::class.java).equalTo("isActive",true).run {
            // Filtering starts at three characters: "ab" still lists every active blog newest
            // first, while "abc" keeps titles containing abc in any case, sorted by title
            // ascending.
            if (searchText.length > 2) contains("title", searchText, Case.INSENSITIVE).findAllSorted("title")
            else findAllSorted("created", Sort.DESCENDING)
        }

        (findViewById(R.id.recyclerView) as RecyclerView).apply {
            // A new adapter and layout manager are set on every call; the adapter reads the blogs
            // field when it binds rows.
            adapter = RecyclerViewAdapter()
            layoutManager = LinearLayoutManager(this@AllBlogActivity)
            isFocusable = false
        }
    }
//Recyclerview

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            return LinearViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.blog_item, parent, false))
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            // Position indexes the blogs results current at bind time, which getItemCount also
            // sizes.
            val blog = blogs[position]
            holder.id = blog.id

            if (!blog.photo.isNullOrEmpty()) holder.photo.setImageURI(blog.photo)
            // The placeholder is set on every bind, whether or not a photo URI was set above.
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

            holder.nameTextView.text = blog.title
        }

        override fun getItemCount(): Int {
            return blogs.size
        }

        inner class LinearViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Overwritten on each bind so a recycled holder opens the blog it currently shows.
             */
            var id: Int = 0
            val photo = view.findViewById(R.id.photo) as SimpleDraweeView
            val nameTextView = view.findViewById(R.id.name) as TextView

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // Passes the blog id as the "id" extra; on return, onActivityResult reloads the
                // list.
                startActivityForResult(
                        Intent(this@AllBlogActivity, BlogDetailsActivity::class.java).apply { putExtra("id", id) }
                        , 1)
            }
        }
    }
}
