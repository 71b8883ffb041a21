/*
 * Lists blogs from a live Realm query as rows with a photo, a title and an optional delete
 * control. Each holder gets its blog in onBindViewHolder, and both click handlers use it. Tapping
 * a row opens that blog's details screen. Delete asks for confirmation, posts a remove request,
 * and on success marks the blog inactive in Realm and redraws the list.
 */
package destination.id.android.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import destination.id.android.R
import destination.id.android.activities.blogs.BlogDetailsActivity
import destination.id.android.core.API
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Utils
import destination.id.android.models.Blog

import io.realm.Realm
import io.realm.RealmResults

/**
 * The context must be an Activity, because a row click casts it to start the details screen for a
 * result.
 */
class BlogAdapter(val context: Context, val blogs: RealmResults<Blog>, val enableDelete: Boolean = false) : RecyclerView.Adapter<BlogAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.blog_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val blog = blogs[position]
        holder.blog = blog
        // A null or empty photo leaves the image unset, so only the placeholder set below is
        // shown.
        if (!blog.photo.isNullOrEmpty()) {
            holder.photo.setImageURI(blog.photo)
        }
        holder.photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_photo)
        holder.nameTextView.text = blog.title
    }

    override fun getItemCount(): Int {
        return blogs.size
    }

    fun removeData(blog: Blog) {
        val dialog = LoadingDialog(context)
        dialog.show()

        val future = API.preparePostRequest(context, "blogs/${blog.id}/remove", API.getJSONParams(context))
        // The loading dialog is closed before the response is checked, so it closes whether or not
        // the server accepts the removal.
        future!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The blog is kept locally but marked inactive
                    realm.executeTransaction { transactionRealm ->
                        blog.isActive = false
                        // The change to isActive has to happen inside executeTransaction, because
                        // Realm rejects writes outside a transaction.
                        realm.copyToRealmOrUpdate(blog)
                    }

                    Toast.makeText(context, "Data blog berhasil dihapus", Toast.LENGTH_LONG).show()
                    // The whole list is redrawn, since no single changed position is tracked.
                    notifyDataSetChanged()
                }
            })
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val photo: SimpleDraweeView = view.findViewById(R.id.photo)
        val nameTextView: TextView = view.findViewById(R.id.name)
        val deleteLayout: RelativeLayout = view.findViewById(R.id.delete_layout)

        /**
         * This is set in onBindViewHolder, so a click that comes before binding would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var blog: Blog

        init {
            view.setOnClickListener(this)

            if (enableDelete) {
                deleteLayout.visibility = View.VISIBLE
            }

            deleteLayout.setOnClickListener {
                val builder = AlertDialog.Builder(context)
                builder.setMessage("Yakin akan menghapus?")
                // removeData receives the blog bound to this holder when Ya is tapped.
                builder.setPositiveButton("Ya") { _, _ ->
                    removeData(blog)
                }
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }
        }

        override fun onClick(v: View) {
            val intent = Intent(context, BlogDetailsActivity::class.java)
            // The details screen gets only the blog's id, under the key "id", and the request code
            // is 1.
            intent.putExtra("id", blog.id)
            (context as Activity).startActivityForResult(intent, 1)
        }
    }
}
