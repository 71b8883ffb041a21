/*
 * Keeps the signed-in state in Preferences and mirrors server data into the default Realm.
 * bootstrap is the login path: it stores the session key, imports followers, news favorites and
 * likes when they are present, and then stores the profile through saveUserData. isAuthenticated
 * only checks that the stored key is non-empty. clear undoes a login by wiping preferences and the
 * per-user Realm tables. saveSyncData imports shared content and is independent of the session
 * key.
 */
package destination.id.android.core

import android.app.Activity
import android.content.Context
import com.google.gson.JsonObject
import destination.id.android.models.Ask
import destination.id.android.models.Banner
import destination.id.android.models.Blog
import destination.id.android.models.Chat
import destination.id.android.models.Destination
import destination.id.android.models.Discussion
import destination.id.android.models.Follower
import destination.id.android.models.FollowerLog
import destination.id.android.models.Like
import destination.id.android.models.News
import destination.id.android.models.NewsFavorite
import destination.id.android.models.Notification
import destination.id.android.models.Tips
import io.realm.Realm

object Session {

    /**
     * Returns true only when sessionKey has at least one character. bootstrap writes it and clear
     * wipes it through preferences.clear().
     */
    fun isAuthenticated(context: Context): Boolean {
        val preferences = Preferences(context)

        val sessionKey = preferences.getString("sessionKey")
        return sessionKey.isNotEmpty()
    }

    /**
     * Only per-user tables are deleted here. Banner, News, Blog, Destination, Ask and Tips rows
     * written by saveSyncData are kept. The deletes share one transaction, so they are committed
     * together.
     */
    fun clear(context: Context) {
        val preferences = Preferences(context)
        preferences.clear()

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            realm.where(Follower::class.java).findAll().deleteAllFromRealm()
            realm.where(FollowerLog::class.java).findAll().deleteAllFromRealm()
            realm.where(NewsFavorite::class.java).findAll().deleteAllFromRealm()
            realm.where(Discussion::class.java).findAll().deleteAllFromRealm()
            realm.where(Chat::class.java).findAll().deleteAllFromRealm()
            realm.where(Notification::class.java).findAll().deleteAllFromRealm()
            realm.where(Like::class.java).findAll().deleteAllFromRealm()
        }
    }

    /**
     * session_key and user must be present in response, or the asString and saveUserData calls
     * fail. The key is written before any Realm work.
     */
    fun bootstrap(activity: Activity, response: JsonObject) {
        val preferences = Preferences(activity)
        preferences.set("sessionKey", response["session_key"].asString)

        val realm = Realm.getDefaultInstance()

        // Only followers is checked, so news_favorites is expected to be present whenever
        // followers is.
        if (response.has("followers")) {
            realm.executeTransaction {
                Follower.fromJSONArray(realm, response.getAsJsonArray("followers"))
                NewsFavorite.fromJSONArray(realm, response.getAsJsonArray("news_favorites"))
            }
        }

        // Each array is tagged with its own type code, which lets a single Like table hold ask,
        // moment and blog likes.
        if (response.has("likes")) {
            val likes = response.getAsJsonObject("likes")
            realm.executeTransaction {
                Like.fromJSONArray(realm, likes.getAsJsonArray("asks"), Constant.ASK_TYPE_CODE)
                Like.fromJSONArray(realm, likes.getAsJsonArray("moments"), Constant.MOMENT_TYPE_CODE)
                Like.fromJSONArray(realm, likes.getAsJsonArray("blogs"), Constant.BLOG_TYPE_CODE)
            }
        }

        val user = response.getAsJsonObject("user")
        this.saveUserData(activity, user)
    }

    /**
     * id, name, email and totalFollowers are written unconditionally. The other fields are written
     * only when they are not JSON null, so a previously stored value stays in place in that case.
     */
    fun saveUserData(context: Context, userData: JsonObject) {
        val preferences = Preferences(context)
        preferences.set("id", userData["id"].asInt)
        preferences.set("name", userData["name"].asString)
        preferences.set("email", userData["email"].asString)
        preferences.set("totalFollowers", userData["totalFollowers"].asInt)

        if (!userData["gender"].isJsonNull) preferences.set("gender", userData["gender"].asInt)
        if (!userData["birthday"].isJsonNull) {
            // The birthday is stored as epoch milliseconds. If fromDateString returns null, date!!
            // throws.
            val date = DateUtils.fromDateString(userData["birthday"].asString)
            preferences.set("birthday", date!!.time)
        }
        if (!userData["username"].isJsonNull) preferences.set("username", userData["username"].asString)
        if (!userData["mobileNumber"].isJsonNull) preferences.set("mobileNumber", userData["mobileNumber"].asString)
        if (!userData["photoURL"].isJsonNull) preferences.set("photoURL", userData["photoURL"].asString)
    }

    /**
     * All content arrays are imported in one transaction. Tips gets true as its flag where Banner,
     * News, Blog and Destination get false, and Ask takes no flag.
     */
    fun saveSyncData(response: JsonObject) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            Banner.fromJSONArray(realm, response.getAsJsonArray("banners"), false)
            News.fromJSONArray(realm, response.getAsJsonArray("newses"), false)
            Blog.fromJSONArray(realm, response.getAsJsonArray("blogs"), false)
            Destination.fromJSONArray(realm, response.getAsJsonArray("destinations"), false)
            Ask.fromJSONArray(realm, response.getAsJsonArray("asks"))
            Tips.fromJSONArray(realm, response.getAsJsonArray("tips"), true)
        }
    }
}
