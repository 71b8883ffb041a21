/*
 * Shows one blog post read from the local Realm store by the "id" extra, refreshes it from the
 * server and lets the user share it, open its source link, view the author, edit their own post
 * and send comments. Data flows one way: syncBlog fetches the details, Blog.fromJSON writes them
 * into Realm inside a transaction, and setupUI re-reads the Blog and rebinds every view. setupUI
 * runs in onCreate, after each sync, after a comment is sent and on every resume. The photo
 * pager's auto-scroll runnable is made in setupUI, posted in onResume and cancelled in onPause
 * through the shared handler.
 */
package destination.id.android.activities.blogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.adapters.CommentAdapter
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.App
import destination.id.android.core.CustomSwipeRefreshLayout
import destination.id.android.core.DateUtils
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Utils
import destination.id.android.core.Validator
import destination.id.android.models.Blog
import destination.id.android.models.Photo

import io.realm.Realm

import me.relex.circleindicator.CircleIndicator

class BlogDetailsActivity : AppCompatActivity() {
    /**
     * Shared by every auto-scroll runnable; onPause clears all its pending posts at once.
     */
    val handler: Handler = Handler()
    /**
     * Assigned by setupUI, which onCreate calls before onResume first posts it, so it is set by
     * then.
     */
    lateinit var runnable:Runnable
    lateinit var blog: Blog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_details)

        // A missing extra falls back to id 0, and the !! throws if no stored Blog has the
        // requested id.
        blog = Blog.get(intent.getIntExtra("id", 0))!!
        setupUI()

        val swipeRefreshLayout = findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Keeps the spinner visible until syncBlog's callback turns it off.
                swipeRefreshLayout.isRefreshing = true
                syncBlog()
            }
        })

        // Fetches fresh details on open; until they arrive the screen shows the locally stored
        // copy.
        syncBlog()
    }

    fun shareIconOnClick(view:View){
        val sendIntent: Intent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        // Shared text is the title, a "By" line with the author's name, a blank line, the content,
        // another blank line and the store URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, blog.title+ "\nBy " + blog.user.name + "\n\n" + blog.content + "\n\n" + App.PLAYSTORE_URL)
        sendIntent.setType("text/plain")
        startActivity(Intent.createChooser(sendIntent, "Share via"))
    }

    fun syncBlog(){
        val ctx: Context = this
        // Requests "blogs/<id>/details"; the !! throws if no request could be prepared.
        API.prepareGetRequest(ctx, "blogs/" + blog.id + "/details", API.getJSONParams(ctx))!!
                .setCallback(object : FutureCallback<Response<JsonObject>> {
                    override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                        val swipeRefreshLayout = findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        // The spinner stops before the response is handled, so it stops on
                        // failures too.
                        swipeRefreshLayout.isRefreshing = false

                        API.handleIonResponse(ctx, result, object : API.responseHandler {
                            override fun onSuccess(jsonResponse: JsonObject) {
                                val realm: Realm = Realm.getDefaultInstance()
                                // The write must finish before setupUI, since setupUI reads the
                                // Blog back from Realm rather than from the JSON.
                                realm.executeTransaction { Blog.fromJSON(jsonResponse, realm) }
                                setupUI()
                            }
                        })
                    }
                })
    }

    fun originalLinkOnClick(view: View){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(blog.originalLink)
        startActivity(intent)
    }

    fun userPhotoOnClick(view: View){
        val intent = Intent(this@BlogDetailsActivity, ProfileDialog::class.java)
        intent.putExtra("id", blog.user.id)
        // On return from the dialog, onResume reruns setupUI.
        startActivityForResult(intent, 1)
    }

    fun sendIconOnClick(view: View){
        val ctx = this@BlogDetailsActivity
        // Signed-out users see a toast, are sent to mobile number entry, and nothing is posted.
        if (!Session.isAuthenticated(ctx)){
            Toast.makeText(ctx, "Silahkan login terlebih dahulu.", Toast.LENGTH_LONG).show()

            val intent = Intent(ctx, MobileNumberInputActivity::class.java)
            startActivity(intent)

            return
        }

        val commentEditText = findViewById<EditText>(R.id.commentEditText)
        // A minimum length of 1 rejects only an empty field, which shows a dialog instead of
        // posting.
        if (!Validator.validateMinLength(commentEditText, 1)){
            Alert.dialog(ctx, "Mohon masukan komentar anda");

            return
        }

        val comment = findViewById<EditText>(R.id.commentEditText).text.toString()
        Utils.addComment(ctx, comment, blog.id, "blog", object : Utils.responseHandler{
            override fun onFinish() {
                // Rebinds from the stored Blog first, then clears the input.
                setupUI()
                findViewById<EditText>(R.id.commentEditText).setText("")
            }
        })
    }

    fun editIconOnClick(view: View){
        val intent = Intent(this@BlogDetailsActivity, EditBlogActivity::class.java)
        intent.putExtra("id", blog.id)
        // When the editor closes, onResume reruns setupUI, so saved edits show up.
        startActivityForResult(intent, 1)
    }

    internal fun setupUI(){
        // Re-read on every call so changes written to Realm by a sync, an edit or a comment
        // appear.
        blog = Blog.get(intent.getIntExtra("id", 0))!!

        val ctx: Context = this@BlogDetailsActivity
        findViewById<TextView>(R.id.titleTextView).text = blog.title
        findViewById<TextView>(R.id.contentTextView).text = blog.content
        findViewById<TextView>(R.id.createdTextView).text = DateUtils.toDisplayString(blog.created)
        findViewById<TextView>(R.id.destinationTextView).text = blog.destinationName

        // The photo URI is set only for a non-empty URL, while the placeholder below is applied
        // every time.
        if (blog.user.photoURL != null && blog.user.photoURL.isNotEmpty()){
            findViewById<SimpleDraweeView>(R.id.userPhoto).setImageURI(blog.user.photoURL)
        }
        findViewById<SimpleDraweeView>(R.id.userPhoto)
                .hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

        findViewById<TextView>(R.id.nameTextView).text = blog.user.name

        // The edit icon shows only when the author's id equals the "id" stored in Preferences.
        if (blog.user.id == Preferences(ctx).getInt("id")){
            findViewById<ImageView>(R.id.editIcon).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.editIcon).visibility = View.GONE
        }

        // With createdBy "X" and an originalCreated date this builds "X (date)"; with only the
        // date it is "(date)"; with neither it stays empty and the view is hidden.
        var byTimeText: String = ""
        if (blog.createdBy != null && blog.createdBy.isNotEmpty()){
            byTimeText = byTimeText + blog.createdBy + " "
        }
        if (blog.originalCreated != null){
            byTimeText = byTimeText + "(" + DateUtils.toDisplayString(blog.originalCreated) + ")"
        }

        if (byTimeText.isNullOrEmpty()) {
            findViewById<TextView>(R.id.createdByTextView).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.createdByTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.createdByTextView).text = byTimeText
        }

        if (blog.originalLink == null || blog.originalLink.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.orginalLinkLayout).visibility = View.GONE
        }else {
            findViewById<LinearLayout>(R.id.orginalLinkLayout).visibility = View.VISIBLE
        }

        // A photo's URL may be null, so the list element type is nullable.
        var urls: ArrayList<String?> = ArrayList()
        for (photo: Photo in blog.photos){
            urls.add(photo.photoURL)
        }

        // Without photos the pager still gets a single empty slot
        if (urls.size == 0){
            urls.add(null)
        }

        var adapter = ImageAdapter(ctx, urls, false)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Each call makes a new auto-scroll runnable for the new adapter; onPause cancels every
        // one still posted.
        runnable = adapter.setAutoScroll(findViewById<ViewPager>(R.id.viewPager), handler)
        // Bound after the adapter is set, so the indicator has one dot per pager slot, one when
        // there are no photos.
        findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))

        // Comments come from blog.reviews and are rebuilt as a new adapter on each call.
        findViewById<RecyclerView>(R.id.reviewRecyclerView).adapter = CommentAdapter(ctx, blog.reviews)
        findViewById<RecyclerView>(R.id.reviewRecyclerView).layoutManager =
                LinearLayoutManager(ctx)
    }

    override fun onResume() {
        super.onResume()

        // The first auto-scroll step runs 2500 ms after resume; setupUI then rebinds the views.
        handler.postDelayed(runnable, 2500L)
        setupUI()
    }

    override fun onPause() {
        super.onPause()

        // A null token removes every callback and message on this handler, stopping all
        // auto-scroll runnables while the screen is not in the foreground.
        handler.removeCallbacksAndMessages(null)
    }
}
