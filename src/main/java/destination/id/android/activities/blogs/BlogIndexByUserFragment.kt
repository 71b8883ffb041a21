/*
 * Lists the active blogs of the user whose profile the hosting ProfileDetailsActivity shows,
 * newest first, and lets the owner open the add-blog screen. onAttach stores the context.
 * onCreateView then casts it to ProfileDetailsActivity to read userID and isMine, so hosting this
 * fragment in any other activity throws ClassCastException. The query runs once per view creation,
 * and an empty result shows the empty layout instead of a list.
 */
package destination.id.android.activities.blogs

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
import destination.id.android.adapters.BlogAdapter
import destination.id.android.models.Blog

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class BlogIndexByUserFragment : Fragment() {
    lateinit var blogs: RealmResults<Blog>
    lateinit var recyclerView: RecyclerView
    lateinit var fragmentContext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.blog_by_user_fragment, container, false)
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        val emptyLayout = view.findViewById(R.id.empty_layout) as RelativeLayout
        val fab = view.findViewById(R.id.fab) as FloatingActionButton
        // isMine controls the add button's visibility and is also passed to BlogAdapter.
        val isMine = (activity as ProfileDetailsActivity).isMine

        if (isMine)
            fab.visibility = View.VISIBLE
        else
            fab.visibility = View.GONE

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Started from the fragment with request code 1.
                startActivityForResult(Intent(fragmentContext, AddBlogActivity::class.java), 1)
            }
        })

        // "user.id" filters on the id field of the blog's linked user object.
        blogs = Realm.getDefaultInstance()
                .where(Blog::class.java)
                .equalTo("user.id", (fragmentContext as ProfileDetailsActivity).userID)
                .equalTo("isActive", true)
                .findAllSorted("created", Sort.DESCENDING)

        // With no results, no adapter or layout manager is attached to the list.
        if (blogs.size == 0) {
            emptyLayout.visibility = View.VISIBLE
        } else {
            recyclerView.adapter = BlogAdapter(fragmentContext, blogs, isMine)
            recyclerView.layoutManager = LinearLayoutManager(fragmentContext)
            recyclerView.isFocusable = false
        }

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Throwing on a null context ensures fragmentContext is set before onCreateView reads it.
        if (context != null)
            fragmentContext = context
        else
            throw NullPointerException()
    }
}
