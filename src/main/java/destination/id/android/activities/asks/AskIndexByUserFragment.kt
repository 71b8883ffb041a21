/*
 * Lists the active asks of the user whose profile is shown, newest first, reading them from the
 * default Realm and handing them to an AskAdapter in a vertical list. The host must be a
 * ProfileDetailsActivity: its isMine flag decides whether the add button shows, and its userID
 * filters the query. fragmentContext is filled in onAttach, which the fragment lifecycle runs
 * before onCreateView, so the view code can rely on it.
 */
package destination.id.android.activities.asks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import destination.id.android.R
import destination.id.android.activities.profiles.ProfileDetailsActivity
import destination.id.android.adapters.AskAdapter
import destination.id.android.models.Ask

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class AskIndexByUserFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var asks: RealmResults<Ask>
    /**
     * Set once in onAttach; reading it before the fragment is attached throws, because it is
     * lateinit.
     */
    lateinit var fragmentContext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.ask_by_user_fragment, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        val emptyLayout = view.findViewById<RelativeLayout>(R.id.empty_layout)

        val fab = view.findViewById<FloatingActionButton>(R.id.fab)
        val isMine = (activity as ProfileDetailsActivity).isMine
        if (isMine)
            fab.visibility = View.VISIBLE else fab.visibility = View.GONE
        fab.setOnClickListener {
            // Request code 1 tags the result that comes back from AddAskActivity.
            startActivityForResult(Intent(fragmentContext, AddAskActivity::class.java), 1)
        }

        val realm = Realm.getDefaultInstance();

        asks = realm.where(Ask::class.java)
                .equalTo("user.id", (fragmentContext as ProfileDetailsActivity).userID)
                .equalTo("isActive", true)
                .findAllSorted("created", Sort.DESCENDING);

        // When no asks match, the empty layout is shown and the view returns early, so no adapter
        // or layout manager is attached.
        if (asks.size == 0) {
            emptyLayout.visibility = View.VISIBLE
            return view
        }

        recyclerView.adapter = AskAdapter(fragmentContext, asks, false, isMine)
        recyclerView.layoutManager = LinearLayoutManager(fragmentContext)
        recyclerView.isFocusable = false

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        fragmentContext = context!!
    }
}
