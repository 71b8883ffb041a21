/*
 * Shows the profile tab: an auto-scrolling banner carousel, entries that open other activities,
 * and login or logout controls that match the current session. Every listener and setupUI use the
 * context captured in onAttach, which runs before onCreateView. The carousel Runnable built in
 * onCreateView is posted 2500 ms after each onResume and removed in onPause, so it is pending only
 * while the fragment is resumed. setupUI reruns on each resume and after a confirmed logout, so
 * returning from the login screen updates which control is shown.
 */
package destination.id.android.activities.profiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import destination.id.android.R
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.activities.discussions.DiscussionActivity
import destination.id.android.activities.newses.NewsFavoriteActivity
import destination.id.android.activities.notifications.NotificationListActivity
import destination.id.android.adapters.ImageAdapter
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.models.Banner

import me.relex.circleindicator.CircleIndicator

class ProfileFragment : Fragment() {

    /**
     * Shared by onResume and onPause, so the delayed carousel Runnable is removed from the same
     * queue it was posted to.
     */
    val handler = Handler()
    lateinit var fragmentContext: Context
    lateinit var runnable: Runnable
    lateinit var loginLayout: LinearLayout
    lateinit var logoutButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.profile_fragment, container, false)

        loginLayout = view.findViewById(R.id.login_layout)
        logoutButton = view.findViewById(R.id.logout_button)

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        val indicator = view.findViewById<CircleIndicator>(R.id.circle_indicator)
        val urls = ArrayList<String>()
        // Only banners of this type feed the carousel, and their photo URLs reach the adapter in
        // the order returned.
        for(banner in Banner.getByType(5)){
            urls.add(banner.photoURL)
        }
        val adapter = ImageAdapter(fragmentContext, urls, true)
        viewPager.adapter = adapter
        // The adapter builds the Runnable that drives the pager. It is kept so onResume can post
        // it and onPause can cancel it.
        runnable = adapter.setAutoScroll(viewPager, handler)
        indicator.setViewPager(viewPager)

        view.findViewById<View>(R.id.login_button).setOnClickListener { startActivity(Intent(fragmentContext, MobileNumberInputActivity::class.java)) }
        view.findViewById<View>(R.id.activities).setOnClickListener { startActivity(Intent(fragmentContext, FollowerHistoryActivity::class.java)) }
        view.findViewById<View>(R.id.favorites).setOnClickListener { startActivity(Intent(fragmentContext, NewsFavoriteActivity::class.java)) }
        view.findViewById<View>(R.id.discussion).setOnClickListener { startActivity(Intent(fragmentContext, DiscussionActivity::class.java)) }
        view.findViewById<View>(R.id.notification).setOnClickListener { startActivity(Intent(fragmentContext, NotificationListActivity::class.java)) }
        view.findViewById<View>(R.id.profile).setOnClickListener {
            val intent = Intent(fragmentContext, ProfileDetailsActivity::class.java)
            // The id is read from preferences at click time, not when the view is built, so it
            // follows the account stored now. isMine marks the details screen as the user's own
            // profile.
            intent.putExtra("id", Preferences(fragmentContext).getInt("id"))
            intent.putExtra("isMine", true)
            startActivity(intent) }
        view.findViewById<View>(R.id.contact_us).setOnClickListener{val intent = Intent(Intent.ACTION_SENDTO)
            // The subject is URI-encoded so its spaces do not break the mailto query.
            intent.data = Uri.parse("mailto:cs@journeyapp.example?subject=" + Uri.encode("Hello Journey App"))
            startActivity(intent) }
        logoutButton.setOnClickListener{
            val alertDialog = AlertDialog.Builder(fragmentContext)
            alertDialog.setMessage("Yakin akan keluar?")

            // Confirming clears the session and then calls setupUI directly, because closing the
            // dialog does not resume the fragment. This shows the login layout again at once.
            alertDialog.setPositiveButton("Ya") { _, _ ->
                Session.clear(fragmentContext)
                setupUI()
            }

            alertDialog.setNegativeButton("Tidak", null)
            alertDialog.show()
        }

        return view
    }

    /**
     * Exactly one of the two controls is visible: an authenticated user sees only the logout
     * button, and anyone else sees only the login layout.
     */
    fun setupUI(){
        if(Session.isAuthenticated(fragmentContext)){
            loginLayout.visibility = View.GONE
            logoutButton.visibility = View.VISIBLE
        }
        else{
            loginLayout.visibility = View.VISIBLE
            logoutButton.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the carousel 2500 ms after the fragment becomes visible. onPause removes any
        // pending post of the same Runnable.
        handler.postDelayed(runnable, 2500)
        setupUI()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The non-null assertion throws if the fragment is attached with a null context.
        fragmentContext = context!!
    }
}
