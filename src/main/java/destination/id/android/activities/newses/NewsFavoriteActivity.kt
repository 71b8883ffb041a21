/*
 * Lists the user's active favorite news items, newest first, and opens a detail screen when one is
 * tapped. onResume loads the favorites from the default Realm into newses and installs a fresh
 * adapter, whose getItemCount and onBindViewHolder read that shared list by position. Each row's
 * view holder keeps the bound news id so that a tap can pass it to NewsDetailsActivity.
 */
package destination.id.android.activities.newses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import destination.id.android.R
import destination.id.android.core.DateUtils
import destination.id.android.models.NewsFavorite

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_news_favorite.*

class NewsFavoriteActivity : AppCompatActivity() {

    // Assigned in onResume before the adapter that reads it is created, so the adapter never sees
    // it uninitialized.
    lateinit var newses: RealmResults<NewsFavorite>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_favorite)
    }

    // Querying here rather than in onCreate rebuilds the list each time the screen returns to the
    // foreground, so favorites changed on another screen show up on return.
    override fun onResume() {
        super.onResume()
        // Keeps only favorites whose isActive flag is true, ordered by created descending, so
        // position 0 is the most recently created favorite.
        newses = Realm.getDefaultInstance().where(NewsFavorite::class.java)
                .equalTo("isActive", true)
                .findAllSorted("created", Sort.DESCENDING)

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            return LinearViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.news_index_item, parent, false))
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            // Every favorite at this position must carry a news object with at least one photo,
            // because the !! and first() calls throw otherwise.
            val news = newses[position]!!.news!!
            with(holder) {
                id = news.id
                if (!news.photos!!.first()!!.photoURL.isNullOrEmpty()) {
                    photo.setImageURI(Uri.parse(news.photos!!.first()!!.photoURL))
                }

                photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
                nameTextView.text = news.title
                dateTextView.text = DateUtils.toDisplayString(news.created)
                totalViewersTextView.text = news.totalViewers.toString()
            }
        }

        override fun getItemCount(): Int {
            return newses.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            /**
             * Id of the news last bound to this holder, read by onClick; it stays 0 until the
             * first bind.
             */
            var id: Int = 0
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)
            val dateTextView: TextView = view.findViewById(R.id.date)
            val totalViewersTextView: TextView = view.findViewById(R.id.total_viewers)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@NewsFavoriteActivity, NewsDetailsActivity::class.java)
                // The detail screen receives the news id under the key "id".
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }

    }
}
