/*
 * Binds Ask records from a RealmResults list into RecyclerView rows, optionally capped at five.
 * Tapping a row opens the question, and tapping the photo opens the poster's profile. Each bind
 * reads the local Like table to set the row's liked flag and colour. Tapping the liked label
 * passes that flag to likeRequest, which posts to the server. On success it updates totalLiked,
 * adds or removes the Like in one transaction, then rebinds the row. Deletion asks for
 * confirmation, then removeData marks the ask inactive and refreshes all rows. Both requests show
 * a LoadingDialog that is dismissed first in the callback.
 */
package destination.id.android.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import destination.id.android.R
import destination.id.android.activities.asks.AskDetailsActivity
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.core.API
import destination.id.android.core.Constant
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils
import destination.id.android.models.Ask
import destination.id.android.models.Like
import io.realm.Realm
import io.realm.RealmResults

/**
 * limit caps the row count at five (see getItemCount). enableDelete reveals the delete control in
 * every row.
 */
class AskAdapter(val context: Context,
                 val asks: RealmResults<Ask>,
                 val limit: Boolean,
                 val enableDelete: Boolean = false) : RecyclerView.Adapter<AskAdapter.ViewHolder>() {

    /**
     * Colours are resolved once from the context, so binding only swaps them: gray means not liked
     * and orange means liked.
     */
    var grayInt: Int = ContextCompat.getColor(context, R.color.mediumGray)
    var orangeInt: Int = ContextCompat.getColor(context, R.color.orange)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.home_ask_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ask = asks[position]
        holder.ask = ask

        holder.userPhoto.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
        val user = ask.user
        if (!user.photoURL.isNullOrEmpty())
            holder.userPhoto.setImageURI(user.photoURL)
        holder.nameTextView.text = user.name

        holder.contentTextView.text = ask.question
        holder.createdTextView.text = DateUtils.toDisplayString(ask.created)
        holder.totalLikedTextView.text = "Liked (${ask.totalLiked})"
        holder.totalReviewsTextView.text = "Comments (${ask.totalComments})"
        holder.destinationTextView.text = "#${ask.destinationName}"

        // A row counts as liked when Realm holds a Like whose objectID is this ask's id and whose
        // type is ASK_TYPE_CODE. The result is kept in holder.isLiked for the click handler.
        val realm = Realm.getDefaultInstance()
        if (realm.where(Like::class.java).equalTo("objectID", ask.id).equalTo("type", Constant.ASK_TYPE_CODE).findFirst() == null) {
            holder.isLiked = false
            holder.totalLikedTextView.setTextColor(grayInt)
        } else {
            holder.isLiked = true
            holder.totalLikedTextView.setTextColor(orangeInt)
        }
        realm.close()

    }

    override fun getItemCount(): Int {
        // Example: with limit true and 8 asks, 5 rows show; with 3 asks, all 3 show. With limit
        // false, every ask shows.
        if (limit && asks.size > 5) {
            return 5
        } else {
            return asks.size
        }
    }

    /**
     * isLiked is the row's state when tapped and sets the direction: true unlikes and false likes.
     * position is the row rebound after success.
     */
    fun likeRequest(ask: Ask, isLiked: Boolean, position: Int) {
        val dialog = LoadingDialog(context)
        dialog.show()

        val json = API.getJSONParams(context)
        json.addProperty("ask", ask.id)
        // Unliking puts the ask id in the path. Liking uses a fixed path and carries the id in the
        // "ask" body property added above.
        val url = if (isLiked) "likes/${ask.id}/remove-ask" else "likes/ask"
        // The !! throws if preparePostRequest returns null.
        val future = API.preparePostRequest(context, url, json)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The server's totalLiked replaces the local count in the same transaction
                        // that changes the Like row, so the count and the colour shown after
                        // rebinding agree.
                        val totalLiked = response.get("totalLiked").asInt

                        ask.totalLiked = totalLiked
                        realm.copyToRealmOrUpdate(ask)

                        if (isLiked) {
                            // This expects a matching Like, since isLiked was true at bind time;
                            // !! throws if none is found.
                            realm.where(Like::class.java).equalTo("objectID", ask.id).equalTo("type", Constant.ASK_TYPE_CODE).findFirst()!!.deleteFromRealm()
                        } else {
                            Like.fromJSON(realm, ask.id, Constant.ASK_TYPE_CODE)
                        }

                    }
                    // Rebinding re-reads the Like table in onBindViewHolder, which refreshes
                    // isLiked and the text colour.
                    notifyItemChanged(position)
                }
            })
        }
    }

    /**
     * The ask is removed on the server, then only flagged inactive locally rather than deleted
     * from Realm.
     */
    fun removeData(ask: Ask) {
        val dialog = LoadingDialog(context)
        dialog.show()

        val json = API.getJSONParams(context)
        val url = "asks/${ask.id}/remove"
        val future = API.preparePostRequest(context, url, json)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        ask.isActive = false
                        realm.copyToRealmOrUpdate(ask)
                    }
                    Toast.makeText(context, "Data pertanyaan berhasil dihapus", Toast.LENGTH_LONG).show()

                    notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * This is an inner class so its listeners can reach the adapter's context, enableDelete,
     * removeData and likeRequest. ask is assigned in onBindViewHolder.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        lateinit var ask: Ask
        val userPhoto: SimpleDraweeView = view.findViewById(R.id.user_photo)
        val nameTextView: TextView = view.findViewById(R.id.name)
        val contentTextView: TextView = view.findViewById(R.id.content)
        val createdTextView: TextView = view.findViewById(R.id.created)
        val totalReviewsTextView: TextView = view.findViewById(R.id.comment)
        val totalLikedTextView: TextView = view.findViewById(R.id.liked)
        val destinationTextView: TextView = view.findViewById(R.id.destination)
        val deleteLayout: LinearLayout = view.findViewById(R.id.delete_layout)
        /**
         * This is reset on every bind from the Like table and handed to likeRequest when the liked
         * label is tapped.
         */
        var isLiked = false

        init {
            view.setOnClickListener(this)

            // The delete layout is only ever made visible here. When enableDelete is false, it
            // keeps the visibility from the layout file.
            if (enableDelete) {
                deleteLayout.visibility = View.VISIBLE
            }

            userPhoto.setOnClickListener {
                val intent = Intent(context, ProfileDialog::class.java)
                val user = ask.user
                intent.putExtra("id", user.id)
                context.startActivity(intent)
            }

            deleteLayout.setOnClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                builder.setMessage("Yakin akan menghapus?")
                // Only the positive button calls removeData; the negative button has no listener
                // and just closes the dialog.
                builder.setPositiveButton("Ya", DialogInterface.OnClickListener { _, _ ->
                    removeData(ask)
                })
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }

            totalLikedTextView.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects the row's current place in
                // the adapter.
                likeRequest(ask, isLiked, adapterPosition)
            }
        }

        /**
         * Taps on the photo, delete and liked views go to their own listeners. Other taps on the
         * row land here and open AskDetailsActivity with the ask id as the "id" extra.
         */
        override fun onClick(view: View) {
            val intent = Intent(context, AskDetailsActivity::class.java)
            intent.putExtra("id", ask.id)
            context.startActivity(intent)
        }
    }

}
