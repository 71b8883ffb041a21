/*
 * Shows the active moments of the profile's user whose destination is not the empty string, newest
 * first. It matches MomentIndexByUserFragment except for its own layout and the inverted
 * destination filter. The host must be ProfileDetailsActivity, which supplies userID and isMine.
 * onAttach must run before onCreateView to set fragmentContext.
 */
package destination.id.android.activities.moments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import destination.id.android.R
import destination.id.android.activities.profiles.ProfileDetailsActivity
import destination.id.android.adapters.MomentAdapter
import destination.id.android.models.Moment

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class MomentTravelIndexByUserFragment : Fragment() {
    lateinit var moments: RealmResults<Moment>
    lateinit var momentRecyclerView: RecyclerView
    lateinit var fragmentContext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.moment_travel_by_user_fragment, container, false)
        momentRecyclerView = view.findViewById(R.id.momentRecyclerView) as RecyclerView
        val emptyLayout = view.findViewById(R.id.empty_layout) as RelativeLayout

        val realm = Realm.getDefaultInstance()
        // Casting the stored context throws ClassCastException if the host is a different
        // activity.
        moments = realm.where<Moment>(Moment::class.java)
                .notEqualTo("destination", "")
                .equalTo("user.id", (fragmentContext as ProfileDetailsActivity).userID)
                .equalTo("isActive", true)
                .findAllSorted("created", Sort.DESCENDING)

        // Zero results show the empty layout and leave the list without an adapter or layout
        // manager.
        if (moments.size == 0) emptyLayout.visibility = View.VISIBLE else {
            momentRecyclerView.adapter = MomentAdapter(fragmentContext, moments, (activity as ProfileDetailsActivity).isMine)
            momentRecyclerView.layoutManager = LinearLayoutManager(fragmentContext)
            // Nested scrolling is turned off, so the list does not take part in nested scrolling
            // with its surrounding layout.
            momentRecyclerView.isNestedScrollingEnabled = false
        }

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        fragmentContext = context!!
    }
}
