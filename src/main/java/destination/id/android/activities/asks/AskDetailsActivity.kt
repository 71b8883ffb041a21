/*
 * Shows one ask, loaded from Realm by the "id" intent extra, with its author, its question, its
 * destination name and its reviews. When the ask has no reviews yet, or Sync.isNeeded reports the
 * key as stale, and also on pull-to-refresh, syncAsk fetches the details from the server. It
 * writes them into Realm inside a transaction, records the sync time and redraws through setupUI.
 * Posting a comment needs a logged-in session and non-empty text, and the screen is redrawn once
 * the post finishes.
 */
package destination.id.android.activities.asks

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.adapters.ReviewAdapter
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.Session
import destination.id.android.core.Sync
import destination.id.android.core.Utils
import destination.id.android.core.Validator
import destination.id.android.models.Ask
import destination.id.android.models.Destination

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_ask_details.*

class AskDetailsActivity : AppCompatActivity() {
    // Set in onCreate before anything else runs, and every other method reads it, so none of them
    // may run earlier.
    lateinit var ask: Ask
    // A sync key for each ask, e.g. id 7 gives "ask:7", so each ask's sync time is stored under
    // its own key.
    var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_details)

        // A missing "id" extra falls back to 0, which is passed to Ask.get unchanged.
        ask = Ask.get(intent.getIntExtra("id", 0))
        key = "ask:" + ask.id
        setupUI()

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncAsk()
            }
        })

        // both checks are always evaluated
        val shouldSync = ((ask.reviews.size == 0) or Sync.isNeeded(this, key, 60))
        if (shouldSync) syncAsk()
    }

    fun syncAsk() {
        // The path is built from the ask id, e.g. "asks/7/details", and future!! throws if
        // prepareGetRequest returns null.
        val future = API.prepareGetRequest(this@AskDetailsActivity, "asks/${ask.id}/details", API.getJSONParams(this))
        future!!.setCallback(FutureCallback<Response<JsonObject>> { e, result ->
            swipeRefreshLayout.isRefreshing = false
            // The spinner is already stopped before the response is handled, so it stops whether
            // or not onSuccess is reached, and e is not checked here.
            API.handleIonResponse(this@AskDetailsActivity, result, object : API.responseHandler {
                override fun onSuccess(jsonObject: JsonObject) {
                    // A separately opened default instance does the write and is closed
                    // afterwards, and setupUI runs only after the close.
                    val defaultRealm = Realm.getDefaultInstance()
                    defaultRealm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm?) {
                            Ask.fromJSON(jsonObject, defaultRealm)
                            // Recorded inside the same transaction, only after Ask.fromJSON has
                            // returned without throwing.
                            Sync.setSyncTime(this@AskDetailsActivity, key)
                        }
                    })
                    defaultRealm.close()
                    setupUI()
                }
            })
        })
    }

    fun sendIconOnClick(view: View) {
        // A user without a session is sent to the mobile-number screen, and nothing is posted.
        if (!Session.isAuthenticated(this)) {
            Toast.makeText(this, "Silahkan login terlebih dahulu.", Toast.LENGTH_LONG).show()
            var mobileNumberInputActivityIntent = Intent(this, MobileNumberInputActivity::class.java)
            startActivity(mobileNumberInputActivityIntent)
            return
        }

        // A minimum length of 1 rejects only an empty field.
        if (!Validator.validateMinLength(commentEditText, 1)) {
            Alert.dialog(this, "Mohon masukan komentar anda")
            return
        }

        var comment = commentEditText.text.toString()
        // The comment is posted with the kind "ask", and onFinish rebuilds the list and clears the
        // field.
        Utils.addComment(this, comment, ask.id, "ask", object : Utils.responseHandler {
            override fun onFinish() {
                setupUI()
                commentEditText.setText("")
            }
        })
    }


    // --------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------
    internal fun setupUI() {
        // A destinationID of 0 means the ask has no destination, so the label is hidden.
        if (ask.destinationID == 0) {
            destinationTextView.visibility = View.GONE
        } else {
            var destination = Destination.get(ask.destinationID)
            if (destination != null) {
                destinationTextView.visibility = View.VISIBLE
                destinationTextView.text = Destination.get(ask.destinationID)!!.name
            } else {
                // When the destination is not stored locally, its details are fetched, and the
                // label is filled only in onSuccess, so until then it keeps its earlier
                // visibility.
                Destination.syncDetails(this@AskDetailsActivity, ask.destinationID, object : Destination.responseHandler {
                    override fun onSuccess() {
                        destination = Destination.get(ask.destinationID)
                        destinationTextView.visibility = View.VISIBLE
                        destinationTextView.text = Destination.get(ask.destinationID)!!.name
                    }
                })

            }
        }
        // Throws if the ask has no user attached.
        authorTextView.text = ask.user!!.name
        questionTextView.text = ask.question
        // Each call builds a new adapter and layout manager over the current reviews.
        reviewRecyclerView.adapter = ReviewAdapter(this@AskDetailsActivity, ask.reviews)
        reviewRecyclerView.layoutManager = LinearLayoutManager(this@AskDetailsActivity)
    }
}
