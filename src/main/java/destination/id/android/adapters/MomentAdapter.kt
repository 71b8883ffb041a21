/*
 * Shows a list of moments from a Realm query in a RecyclerView. Each row shows either a photo or a
 * destination with departure time, plus the author, the content and the like and comment counts.
 * Binding looks up a local Like row to colour the like counter and to record on the holder whether
 * the moment is liked. The holder wires the taps: the row opens details, the author photo opens a
 * profile, the like label calls likeRequest, and the delete control confirms and then calls
 * removeData. Both network methods show a loading dialog, post through API, and on success update
 * the moment in a Realm transaction before notifying the adapter.
 */
package destination.id.android.adapters

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.activities.moments.MomentDetailsActivity
import destination.id.android.activities.profiles.ProfileDialog
import destination.id.android.core.API
import destination.id.android.core.Constant
import destination.id.android.core.DateUtils
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils
import destination.id.android.models.Like
import destination.id.android.models.Moment
import destination.id.android.models.Photo

import io.realm.Realm
import io.realm.RealmResults

/**
 * enableDelete defaults to false. The delete layout is set visible only when it is true; otherwise
 * the layout's own visibility from the XML applies.
 */
public class MomentAdapter(val context: Context,
                           val moments: RealmResults<Moment>,
                           val enableDelete: Boolean = false): RecyclerView.Adapter<MomentAdapter.ViewHolder>() {

  /**
   * These colours are resolved once, when the adapter is built. onBindViewHolder paints the like
   * counter gray when the moment is not liked and orange when it is.
   */
  var grayInt = ContextCompat.getColor(context, R.color.mediumGray)
  var orangeInt = ContextCompat.getColor(context, R.color.orange)

  public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentAdapter.ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.moment_item, parent, false)
    return ViewHolder(view)
  }

  public override fun onBindViewHolder(holder: MomentAdapter.ViewHolder, position: Int) {
    val moment = moments.get(position)

    holder.moment = moment

    // A null or blank destination marks a photo moment, so the photo is shown and the destination
    // block is hidden. Any other value does the reverse. Photo moments need at least one photo,
    // because first() throws on an empty list.
    if (moment.destination.isNullOrBlank()) {
      holder.photo.visibility = View.VISIBLE
      holder.destinationLayout.visibility = View.GONE

      val photo: Photo = moment.photos.first()

      if (!photo.photoURL.isNullOrEmpty()) {
        Glide.with(context).load(photo.photoURL).into(holder.photo)
      }
    } else {
      holder.photo.visibility = View.GONE
      holder.destinationLayout.visibility = View.VISIBLE

      holder.destinationTextView.text = moment.destination
      holder.departureTimeTextView.text = DateUtils.toDisplayString(moment.departureTime)
    }

    val user = moment.user

    if (!user.photoURL.isNullOrEmpty()) {
      holder.userPhoto.setImageURI(Uri.parse(user.photoURL))
    }

    // The author photo uses this placeholder image when no URL has been loaded into it.
    holder.userPhoto.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)

    // A moment counts as liked when Realm holds a Like whose objectID equals the moment id and
    // whose type is the moment type code. The result sets both the colour and the holder's isLiked
    // flag, and the like click handler later reads that flag.
    val realm = Realm.getDefaultInstance()

    val result = realm.where(Like::class.java).
        equalTo("objectID", moment.id).
        equalTo("type", Constant.MOMENT_TYPE_CODE).
        findFirst()

    if (result == null) {
      holder.isLiked = false
      holder.totalLikedTextView.setTextColor(grayInt)
    } else {
      holder.isLiked = true
      holder.totalLikedTextView.setTextColor(orangeInt)
    }
    // The Realm instance opened for this lookup is closed once the query result has been read.
    realm.close()

    holder.nameTextView.text = user.name
    holder.contentTextView.text = moment.content
    holder.createdTextView.text = DateUtils.toDisplayString(moment.created)
    // Both counters come straight from the stored totals. For example, totalLiked 3 gives "Liked
    // (3)".
    holder.totalLikedTextView.text = "Liked (${moment.totalLiked})"
    holder.totalReviewsTextView.text = "Comments (${moment.totalReviews})"
  }

  public override fun getItemCount(): Int {
    return moments.size
  }

  /**
   * The class is inner so that it can reach the adapter's context, enableDelete, likeRequest and
   * removeData.
   */
  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    /**
     * onBindViewHolder sets this on every bind. The listeners read it at click time, so they act
     * on the moment now bound, not the one bound when the holder was created.
     */
    lateinit var moment: Moment
    var isLiked: Boolean = false
    val photo: ImageView = view.findViewById(R.id.photo) as ImageView
    val userPhoto: SimpleDraweeView = view.findViewById(R.id.user_photo) as SimpleDraweeView
    val nameTextView: TextView = view.findViewById(R.id.name) as TextView
    val destinationTextView: TextView = view.findViewById(R.id.destination) as TextView
    val departureTimeTextView: TextView = view.findViewById(R.id.departure_time) as TextView
    val contentTextView: TextView = view.findViewById(R.id.content) as TextView
    val createdTextView: TextView = view.findViewById(R.id.created) as TextView
    val totalReviewsTextView: TextView = view.findViewById(R.id.comment) as TextView
    val totalLikedTextView: TextView = view.findViewById(R.id.liked) as TextView
    val destinationLayout: LinearLayout = view.findViewById(R.id.destination_layout) as LinearLayout
    val deleteLayout: LinearLayout = view.findViewById(R.id.delete_layout) as LinearLayout

    init {
      view.setOnClickListener(this)

      if (enableDelete) deleteLayout.visibility = View.VISIBLE

      deleteLayout.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          val alertDialog = AlertDialog.Builder(context)
          alertDialog.setMessage("Yakin akan menghapus?")
          alertDialog.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
              removeData(moment)
            }
          })
          alertDialog.setNegativeButton("Tidak", null)
          alertDialog.show()
        }
      })

      totalLikedTextView.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          // adapterPosition is passed along so that likeRequest can rebind this row once the
          // server answers.
          likeRequest(moment, isLiked, adapterPosition)
        }
      })

      userPhoto.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          val intent = Intent(context, ProfileDialog::class.java)
          val user = moment.user

          // The profile screen gets the user id under the key "id". It is started for a result
          // with request code 1, so context must be an Activity or the cast throws.
          intent.putExtra("id", user.id)

          (context as Activity).startActivityForResult(intent, 1)
        }
      })
    }

    /**
     * Tapping anywhere else on the row opens the details screen for the bound moment id.
     */
    override fun onClick(v: View?) {
      val intent = Intent(context, MomentDetailsActivity::class.java)
      intent.putExtra("id", moment.id)

      context.startActivity(intent)
    }
  }

  /**
   * The endpoint depends on the current state. With isLiked true and id 42, the request goes to
   * "likes/42/remove-moment". With isLiked false, it goes to "likes/moment", and the moment id is
   * sent in the body.
   */
  fun likeRequest(moment: Moment, isLiked: Boolean, position: Int) {
    val loadingDialog = LoadingDialog(context)

    loadingDialog.show()

    val jsonObject = API.getJSONParams(context)

    jsonObject.addProperty("moment", moment.id)

    val future = API.preparePostRequest(context,
        if (isLiked) { "likes/${moment.id}/remove-moment" } else "likes/moment", jsonObject)

    future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
      override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        // The dialog is dismissed as soon as the request completes, before the response is
        // handled, whether or not it succeeded.
        Utils.dismissDialog(loadingDialog)

        API.handleIonResponse(context, response, object : API.responseHandler {
          override fun onSuccess(response: JsonObject) {
            val realm = Realm.getDefaultInstance()

            realm.executeTransaction(object : Realm.Transaction {
              override fun execute(transactionRealm: Realm?) {
                // The like count is taken from the response's "totalLiked" field. The local Like
                // row is then deleted or created to match the new state, so the next bind flips
                // the colour.
                moment.totalLiked = response.get("totalLiked").asInt

                realm.copyToRealmOrUpdate(moment)

                if (isLiked) {
                  val result = realm.where(Like::class.java).
                      equalTo("objectID", moment.id).
                      equalTo("type", Constant.MOMENT_TYPE_CODE).
                      findFirst()

                  // The non-null assertion expects the Like row found at bind time to still exist.
                  result!!.deleteFromRealm()
                } else {
                  Like.fromJSON(realm, moment.id, Constant.MOMENT_TYPE_CODE)
                }
              }
            })

            // This rebinds only the tapped row, which picks up the new count and colour.
            notifyItemChanged(position)
          }
        })
      }
    })
  }

  /**
   * Deletion is soft. The moment stays in Realm with isActive set to false, and whether its row
   * leaves the list depends on the query behind moments.
   */
  fun removeData(moment: Moment) {
    val loadingDialog = LoadingDialog(context)

    loadingDialog.show()

    val future = API.preparePostRequest(context, "moments/${moment.id}/remove", API.getJSONParams(context))

    future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
      override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        Utils.dismissDialog(loadingDialog)

        API.handleIonResponse(context, response, object : API.responseHandler {
          override fun onSuccess(response: JsonObject) {
            val realm = Realm.getDefaultInstance()

            realm.executeTransaction(object : Realm.Transaction {
              override fun execute(transactionRealm: Realm?) {
                moment.isActive = false

                realm.copyToRealmOrUpdate(moment)
              }
            })

            Toast.makeText(context, "Data moment berhasil dihapus", Toast.LENGTH_LONG).show()

            // All rows are refreshed because the removed moment's position is not tracked.
            notifyDataSetChanged()
          }
        })
      }
    })
  }
}
