/*
 * Lists the active asks for one destination, taken from the "destinationID" extra and read from
 * Realm. The list is filtered by the search field and re-queried through setupUI on every text
 * change, refresh or return from AddAskActivity. syncAsks fetches "asks/<destinationID>" when the
 * list is empty, when the key is stale or on pull-to-refresh. It stores the result in Realm,
 * records the sync time and re-queries. A loading dialog appears only when nothing is cached, and
 * if the list is still empty after a successful sync the screen shows a toast and closes.
 */
package destination.id.android.activities.asks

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
import destination.id.android.adapters.AskAdapter
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.models.Ask

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_ask_index.*

class AskIndexActivity : AppCompatActivity() {
    // Stays 0 when the extra is missing, and the same value is used in both the query and the
    // request path.
    var destinationID: Int = 0
    // Reassigned by every setupUI call, and onCreate calls setupUI first so the size checks in
    // onCreate and syncAsks can read it.
    lateinit var asks: RealmResults<Ask>
    // The key does not include destinationID, so the same sync time is read and written whatever
    // destination is shown.
    val key = "asks"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_index)

        destinationID = intent.getIntExtra("destinationID", 0)
        setupUI("")

        // search
        searchEditText.addTextChangedListener(object : TextWatcher {
            // Every edit re-runs the Realm query with the current text.
            override fun afterTextChanged(p0: Editable?) {
                setupUI(searchEditText.text.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                setupUI(searchEditText.text.toString())
                // Returning false leaves the editor action to its default handling.
                return false
            }
        })

        // refresh
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncAsks()
            }
        })

        // both checks are always evaluated
        val shouldSync = ((asks.size == 0) or Sync.isNeeded(this, key, 60))
        if (shouldSync) syncAsks()
    }

    fun addIconOnClick(view: View) {
        var addAskActivityIntent = Intent(this, AddAskActivity::class.java)
        // Uses request code 1, but onActivityResult ignores both request and result codes.
        startActivityForResult(addAskActivityIntent, 1)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Resets to the unfiltered list even if the search field still holds text.
        setupUI("")
    }

    fun syncAsks() {

        // Decided before the request goes out, so a refresh of a list that already has items shows
        // only the swipe spinner.
        val shouldShowDialog = (asks.size == 0)

        // prepare dialog
        val dialog = LoadingDialog(this)
        if (shouldShowDialog) dialog.show()

        val future = API.prepareGetRequest(this@AskIndexActivity, "asks/" + destinationID, API.getJSONParams(this))
        future!!.setCallback(FutureCallback<Response<JsonObject>> { e, result ->
            swipeRefreshLayout.isRefreshing = false
            // Dismissed only when it was shown above.
            if (shouldShowDialog) Utils.dismissDialog(dialog)
            API.handleIonResponse(this@AskIndexActivity, result, object : API.responseHandler {
                override fun onSuccess(jsonObject: JsonObject) {
                    val defaultRealm = Realm.getDefaultInstance()
                    defaultRealm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm?) {
                            // The response is expected to carry its items in an "asks" array.
                            val asksArray = jsonObject.getAsJsonArray("asks")
                            Ask.fromJSONArray(defaultRealm, asksArray)
                            Sync.setSyncTime(this@AskIndexActivity, key)
                        }
                    })
                    defaultRealm.close()

                    // Passes an empty search, so after a sync the list is unfiltered, newest
                    // first.
                    setupUI("")

                    // An empty list after a successful sync means the server returned no asks for
                    // this destination, so the screen closes.
                    if (asks.size == 0) {
                        Toast.makeText(this@AskIndexActivity, "Belum ada data pertanyaan", Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }
                }
            })
        })
    }

    override fun onPause() {
        super.onPause()

        // The spinner is reset when the screen pauses, and a callback arriving later sets
        // isRefreshing to false again.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.destroyDrawingCache()
        swipeRefreshLayout.clearAnimation()
    }

    // --------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------

    internal fun setupUI(search: String) {

        // Only active asks whose destinationID matches the extra are selected.
        var query = Realm.getDefaultInstance().where(Ask::class.java)
                .equalTo("isActive", true)
                .equalTo("destinationID", destinationID)

        // Searches shorter than 3 characters are ignored. For example, "ab" gives the full list
        // sorted newest first, while "abc" keeps questions containing it in any case, sorted
        // alphabetically by question.
        if (search.length > 2) {
            asks = query.contains("question", search, Case.INSENSITIVE).findAllSorted("question")
        } else {
            asks = query.findAllSorted("created", Sort.DESCENDING)
        }

        recyclerView.adapter = AskAdapter(this@AskIndexActivity, asks, false)
        recyclerView.layoutManager = LinearLayoutManager(this@AskIndexActivity)
        // The list itself does not take focus.
        recyclerView.isFocusable = false
    }
}
