/*
 * Lists users stored in the local Realm database, filtered by the search box, and fetches matching
 * users from the server on request. Every text change and every successful search calls setupUI,
 * which reruns the query into the shared users results and installs a fresh adapter that reads
 * them. Server results are written into Realm instead of being shown directly, so they appear only
 * through that query. Tapping a row opens that user's profile details.
 */
package destination.id.android.activities.profiles

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils
import destination.id.android.models.User

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

class SearchProfileActivity : AppCompatActivity() {

    /**
     * Holds the latest query result. The adapter indexes into it for binding and counting, so
     * setupUI assigns it before attaching the adapter.
     */
    lateinit var users: RealmResults<User>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_profile)
        setupUI()
        // The list is refiltered after each edit, so it narrows locally while typing with no
        // network call.
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                setupUI()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //do nothing
            }

        })
    }

    /**
     * A blank or whitespace-only keyword shows an alert and sends no request. Otherwise the
     * keyword goes out as the username parameter alongside the common JSON params.
     */
    fun searchButtonOnClick(view: View){
        val searchText = findViewById<EditText>(R.id.searchEditText)
        val keyword = searchText.text.toString()
        if(keyword.isBlank()){
            Alert.dialog(this, "Silahkan ketik dahulu nama atau username yang akan dicari")
            return
        }
        val params = API.getJSONParams(this)
        params.addProperty("username", keyword)
        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.prepareGetRequest(this, "users/search", params)
        // The non-null assertion throws if no request was prepared. The loading dialog is
        // dismissed first, whatever the outcome, before the shared handler sees the response.
        future!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // Returned users are saved in one transaction, then the instance is closed and
                    // setupUI re-queries. New rows therefore show only if they match the current
                    // filter.
                    realm.executeTransaction { User.fromJSONArray(realm, response.getAsJsonArray("users"))}
                    realm.close()
                    setupUI()
                }
            })
        }
    }

    fun setupUI(){
        var query = Realm.getDefaultInstance().where(User::class.java)
        val keyword = findViewById<EditText>(R.id.searchEditText).text.toString()
        // Filtering starts at three characters. "ab" lists every stored user, while "abc" keeps
        // users whose username or name contains it, ignoring case. A two-letter server search
        // therefore stores its results but still lists everyone.
        if(keyword.length > 2){
            // The group keeps the OR of the two fields together as a single condition.
            query = query.beginGroup().contains("username", keyword, Case.INSENSITIVE).or().contains("name", keyword, Case.INSENSITIVE).endGroup()
        }

        // Results are ordered by name whether or not they are filtered.
        users = query.findAllSorted("name")

        // A new adapter is set on every call, so it reads the users results that were just
        // assigned.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.LinearViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_search_item, parent, false)
            return LinearViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinearViewHolder, position: Int) {
            val user = users[position]
            // The id is kept on the holder so a tap opens the profile of the row's user.
            holder.id = user.id
            // The image is set only when a URL exists, and the placeholder is set for every row.
            if(!user.photoURL.isNullOrEmpty()) holder.photo.setImageURI(Uri.parse(user.photoURL))
            holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
            holder.nameTextView.text = user.name
            holder.usernameTextView.text = user.username
        }

        override fun getItemCount(): Int {
            return users.size
        }

        inner class LinearViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            /**
             * Stays 0 until the holder is first bound.
             */
            var id = 0
            val photo: SimpleDraweeView = view.findViewById(R.id.photo)
            val nameTextView: TextView = view.findViewById(R.id.name)
            val usernameTextView: TextView = view.findViewById(R.id.username)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@SearchProfileActivity, ProfileDetailsActivity::class.java)
                // Only the id is passed, without the isMine flag that ProfileFragment sends for
                // the user's own profile.
                intent.putExtra("id", id)
                startActivity(intent)
            }

        }


    }
}
