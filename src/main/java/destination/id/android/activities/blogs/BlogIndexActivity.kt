/*
 * Shows the active blogs of one destination from the local Realm store and refreshes them from the
 * server. onCreate reads the destination id from the intent, builds the list with setupUI, then
 * wires search typing, the keyboard action and pull-to-refresh to re-query or sync. syncBlogs
 * fetches the destination's blogs, stores them and the sync time in one Realm transaction, then
 * rebuilds the list unfiltered. setupUI must run before syncBlogs, because syncBlogs reads the
 * blogs field that setupUI assigns.
 */
package destination.id.android.activities.blogs

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.adapters.BlogAdapter
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Blog

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_blog_index.*

class BlogIndexActivity : AppCompatActivity() {
    // Name under which Sync records the last fetch time for this list.
    val key = "blogs"
    // Defaults to 0 when the intent carries no "destinationID" extra. It is used both in the Realm
    // filter and in the request path.
    var destinationID: Int = 0
    // Assigned only by setupUI and replaced on every search. Reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var blogs: RealmResults<Blog>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_index)

        destinationID = intent.getIntExtra("destinationID", 0)
        // Must come before the empty check further down, which reads blogs.
        setupUI("")

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Re-queries on every edit, so the list follows the text as it is typed.
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        searchEditText.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
            setupUI(searchEditText.text.toString())

            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after the re-query.
            false
        }

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncBlogs()
            }
        })

        // Both conditions are evaluated so the sync check always runs
        if ((blogs.size == 0) or Sync.isNeeded(this, key, 60)) {
            syncBlogs()
        }
    }

    fun addIconOnClick(view: View) {
        startActivityForResult(Intent(this, AddBlogActivity::class.java), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for any request and result code. It resets the list to the unfiltered query even if
        // search text is still in the box.
        setupUI("")
    }

    fun syncBlogs() {
        // Captured before the request, so the callback dismisses the dialog only when this call
        // showed it. An empty list gets the blocking dialog, while a non-empty one relies on the
        // swipe indicator.
        val isEmpty = blogs.count() == 0
        val dialog = LoadingDialog(this)

        if (isEmpty) {
            dialog.show()
        }

        // For example, a destinationID of 7 requests "blogs/7".
        val ion = API.prepareGetRequest(this, "blogs/${destinationID}", API.getJSONParams(this))
        // The !! throws NullPointerException if prepareGetRequest returns null.
        ion!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The indicator and dialog are cleared before handleIonResponse is called,
                // whatever the response turns out to be.
                swipeRefreshLayout.isRefreshing = false
                if (isEmpty) {
                    Utils.dismissDialog(dialog)
                }

                API.handleIonResponse(this@BlogIndexActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()

                        realm.executeTransaction {
                            val blogs = response.getAsJsonArray("blogs")

                            Blog.fromJSONArray(realm, blogs, true)
                            // Runs after fromJSONArray inside the transaction, so an exception
                            // while storing blogs skips recording the sync time.
                            Sync.setSyncTime(this@BlogIndexActivity, key)
                        }
                        // Closes only the instance opened here. setupUI obtains its own.
                        realm.close()

                        // Passing "" drops any search filter, so the size check below sees every
                        // stored active blog for this destination.
                        setupUI("")
                        // This blogs is the activity's unfiltered list, not the JSON array of the
                        // same name inside the transaction. If it is still empty, the user is told
                        // so and the screen closes.
                        if (blogs.size == 0) {
                            Toast.makeText(this@BlogIndexActivity, "Belum ada data Blog", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                })
            }

        })
    }

    override fun onPause() {
        super.onPause()

        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    // Only three or more characters of search text filter: "ab" lists every blog newest first,
    // while "abc" matches titles case-insensitively, sorted by title.
    fun setupUI(searchText: String) {
        val realm = Realm.getDefaultInstance()
        // Both the active flag and the destination filter apply whichever branch below is taken.
        val query = realm.where(Blog::class.java).equalTo("isActive", true).equalTo("destinationID", destinationID)

        blogs = if (searchText.length > 2) {
            query.contains("title", searchText, Case.INSENSITIVE).findAllSorted("title")
        } else {
            query.findAllSorted("created", Sort.DESCENDING)
        }

        // Each call builds a new adapter and layout manager over the fresh results.
        recyclerView.adapter = BlogAdapter(this, blogs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }
}
