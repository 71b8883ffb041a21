/*
 * Lists every user's active moments whose destination is not the empty string, newest first, and
 * has a handler that opens AddMomentTravelActivity. setupUI runs the query and installs a new
 * adapter. It runs at creation and again whenever a started activity returns.
 */
package destination.id.android.activities.moments

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import destination.id.android.R
import destination.id.android.adapters.MomentAdapter
import destination.id.android.models.Moment

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_travel_index.*

class MomentTravelIndexActivity : AppCompatActivity() {
    lateinit var moments: RealmResults<Moment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_index)

        setupUI()
    }

    fun setupUI() {
        val realm = Realm.getDefaultInstance()
        moments = realm.where<Moment>(Moment::class.java)
                .equalTo("isActive", true)
                .notEqualTo("destination", "")
                .findAllSorted("created", Sort.DESCENDING)

        recyclerView.adapter = MomentAdapter(this, moments)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun fabOnClick(view: View) {
        val intent = Intent(this, AddMomentTravelActivity::class.java)
        // Request code 1 is not checked when the result comes back, so any returning activity
        // triggers a reload.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-running setupUI rebuilds the query and replaces the adapter whatever the resultCode,
        // so the list reflects the current data.
        setupUI()
    }
}
