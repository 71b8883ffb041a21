/*
 * Starts crash reporting, image loading and the Realm database when the app process starts, then
 * passes the current Firebase messaging token to the server. The last token known to be handled is
 * stored in preferences under "fcmToken", so a request is made only when the current token differs
 * from that stored value and a session is active.
 */
package destination.id.android.core

import android.app.Application
import android.content.Context
import android.support.v7.app.AppCompatDelegate
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import io.fabric.sdk.android.Fabric
import io.realm.Realm

class App : Application() {

    companion object {

        val PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=destination.id.android"

        /**
         * Send FCM token to the server if needed.
         *
         * @param context The [Context]
         */
        fun sendFCMTokenIfNeeded(context: Context) {

            val sp = Preferences(context)
            val fcmToken = FirebaseInstanceId.getInstance().token

            // A missing or empty token means there is nothing to send yet, and nothing is stored.
            if (fcmToken == null || fcmToken.isEmpty()) {
                return
            }

            val temp = sp.getString("fcmToken")
            // A token equal to the stored one has already been handled, so no request goes out.
            if (temp == fcmToken) {
                return
            }

            // Signed out, the token is kept for the next sign-in to send; signed in, it is kept
            // only once the server has taken it.
            if (!Session.isAuthenticated(context)) {
                sp.set("fcmToken", fcmToken)
                return
            }

            val jsonParams = API.getJSONParams(context)
            jsonParams.addProperty("push_notification_key", fcmToken)

            val future = API.preparePostRequest(context, "auth/notification-update", jsonParams)
            // handleResponseInBackground calls onSuccess only for a non-null result with code 200.
            // On a network failure, another status code or a null body the stored value stays
            // unchanged, so a later call sends the token again.
            future!!.setCallback { _, result ->

                API.handleResponseInBackground(result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {

                        sp.set("fcmToken", fcmToken)
                    }
                })
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        Fabric.with(this, Crashlytics())
        Fresco.initialize(this)
        Realm.init(this)

        // Lets vector drawables be loaded from resources through the support library on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        sendFCMTokenIfNeeded(this)
    }
}
