/*
 * Holds UI-side helpers that call the API and persist the results into Realm. syncData fetches
 * data/sync and hands the response to Session.saveSyncData. addComment and removeFavorite show a
 * LoadingDialog while they post, update Realm on success, and then report back through the
 * responseHandler callback.
 */
package destination.id.android.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.google.gson.JsonObject
import destination.id.android.models.Ask
import destination.id.android.models.Blog
import destination.id.android.models.Moment
import destination.id.android.models.NewsFavorite
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import io.realm.Realm

object Utils {

    /**
     * US formatting with the grouping symbol swapped to a period. For example, 1234567.0 becomes
     * "1.234.567", because a zero fraction is dropped.
     */
    fun addThousandSeparator(value: Double): String {
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols = formatter.decimalFormatSymbols
        symbols.groupingSeparator = '.'
        formatter.decimalFormatSymbols = symbols
        return formatter.format(value)
    }

    interface responseHandler {
        fun onFinish()
    }

    fun syncData(activity: Activity, responseHandler: responseHandler) {
        val context: Context = activity
        val requestData = API.prepareGetRequest(context, "data/sync", API.getJSONParams(context))
        // The exception argument is ignored. onFinish runs after handleIonResponse whether or not
        // the request succeeded. The sync time is saved only on success, so Sync.isNeeded keeps
        // returning true after a failed sync.
        requestData!!.setCallback { _, response ->
            API.handleIonResponse(activity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Session.saveSyncData(response)
                    Sync.setSyncTime(activity, "data")
                }
            })
            responseHandler.onFinish()
        }
    }

    fun dismissDialog(dialog: Dialog?) {
        if (dialog != null && dialog.isShowing) dialog.dismiss()
    }

    /**
     * type serves as both the JSON key and the URL segment. For example, type "blog" with id 5
     * posts {"blog":5,"review":…} to reviews/blog.
     */
    fun addComment(context: Context, review: String, id: Int, type: String, responseHandler: responseHandler) {
        val jsonParams = API.getJSONParams (context)
        jsonParams.addProperty (type, id)
        jsonParams.addProperty ("review", review)

        val progressDialog = LoadingDialog (context)
        progressDialog.show()

        val requestData = API.preparePostRequest (context, "reviews/$type", jsonParams)
        // The dialog closes on every outcome, but the caller's onFinish runs only inside
        // onSuccess.
        requestData!!.setCallback { e, response ->
            progressDialog.dismiss()

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The returned JSON is upserted into the model matching type. Any other
                        // type writes nothing, but onFinish is still called.
                        if (type == "blog") Blog.fromJSON(response, realm)
                        else if (type == "ask") Ask.fromJSON(response, realm)
                        else if (type == "moment") Moment.fromJSON(response, realm)
                        else if (type == "ask") Ask.fromJSON(response, realm)
                    }

                    responseHandler.onFinish()
                }
            })
        }
    }

    /**
     * The local row is deleted only after the server confirms. favorite must still be a managed,
     * valid Realm object when the callback runs, or deleteFromRealm throws.
     */
    fun removeFavorite(context: Context, favorite: NewsFavorite, responseHandler: responseHandler) {
        val jsonParams = API.getJSONParams (context)
        jsonParams.addProperty ("id", favorite.id)

        val progressDialog = LoadingDialog (context)
        progressDialog.show()

        val requestData = API.preparePostRequest (context, "favorites/remove-news", jsonParams)
        requestData!!.setCallback { e, response ->
            progressDialog.dismiss()

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        favorite.deleteFromRealm()
                    }

                    responseHandler.onFinish()
                }
            })
        }
    }
}
