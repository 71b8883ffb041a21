/*
 * Turns server JSON about destinations into Realm records and keeps them stored. fromJSONArray can
 * first mark every stored destination inactive, then hands each element to fromJSON, which fills
 * one object, parses its nested reviews and photos, and upserts it by id. syncDetails fetches one
 * destination with its related lists and writes them all inside a single Realm transaction,
 * recording a sync time after each list. The parsing methods call copyToRealmOrUpdate, so they
 * must run inside a write transaction on the Realm passed in.
 */
package destination.id.android.models

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import destination.id.android.core.API
import destination.id.android.core.Constant
import destination.id.android.core.DateUtils
import destination.id.android.core.Sync

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONException

open class Destination : RealmObject() {
    /**
     * Primary key, so copyToRealmOrUpdate replaces any stored destination that has the same id
     * instead of adding a duplicate.
     */
    @PrimaryKey var id: Int = 0
    var totalViewers: Int = 0
    var rating: Int = 0
    var name: String? = null
    var description: String? = null
    var photoURL: String? = null
    var created: Date? = null
    var isActive: Boolean = false
    var reviews: RealmList<Review>? = null
    var photos: RealmList<Photo>? = null

    /**
     * Callback with no payload, invoked by syncDetails once every list in the response has been
     * parsed.
     */
    interface responseHandler {
        fun onSuccess()
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJSONArray(realm: Realm, response: JsonArray, allData: Boolean): RealmList<Destination> {
            // When the response is the full list, every stored destination is switched off first;
            // fromJSON then sets isActive from the JSON for those present, so records missing from
            // the response end up inactive.
            if (allData) {
                // First, disable all destinations
                val destinations = realm.where(Destination::class.java).findAll()
                for (destination in destinations) {
                    destination.isActive = false // Set destination as inactive record
                    realm.copyToRealmOrUpdate(destination)
                }
            }
            // Starts from an empty RealmList, so an empty array returns an empty list; every
            // element must be a JSON object.
            return response.fold(RealmList<Destination>()) { l, it ->
                l.add(fromJSON(it.asJsonObject, realm))
                l
            }
        }

        @Throws(JSONException::class)
        fun fromJSON(response: JsonObject, realm: Realm): Destination {
            val destination = Destination()

            // These keys are read without a presence check, unlike photo, reviews and photos
            // below.
            destination.id = response["id"].asInt
            destination.totalViewers = response["totalViewers"].asInt
            destination.rating = response["rating"].asInt
            destination.name = response["name"].asString
            destination.description = response["description"].asString
            destination.isActive = response["isActive"].asBoolean
            destination.created = DateUtils.fromUnixTime(response["created"].asLong)
            // The photo key is expected to exist but may be JSON null, in which case photoURL
            // stays null.
            if (!response["photo"].isJsonNull) destination.photoURL = response["photo"].asString

            // Loop Reviews data
            if (response.has("reviews")) {
                // Reviews are tagged with the destination type code; without a reviews key the
                // field keeps its null default.
                destination.reviews = Review.fromJSONArray(realm, response.getAsJsonArray("reviews"), Constant.DESTINATION_TYPE_CODE)
            }

            // Loop Photos data
            if (response.has("photos")) {
                destination.photos = Photo.fromJSONArray(realm, response.getAsJsonArray("photos"), Constant.DESTINATION_TYPE_CODE)
            }

            // The object built here stays unmanaged; the managed copy returned by
            // copyToRealmOrUpdate is not used.
            realm.copyToRealmOrUpdate(destination)

            return destination
        }

        /**
         * Lets callers write Destination[id]; returns null when no stored destination has that id.
         */
        operator fun get(id: Int): Destination? {
            return Realm.getDefaultInstance()
                .where(Destination::class.java)
                .equalTo("id", id)
                .findFirst()
        }

        fun syncDetails(context: Context, id: Int, handler: responseHandler) {
            val future = API.prepareGetRequest(context, "destinations/" + id, API.getJSONParams(context))

            // Only the onSuccess path of handleIonResponse writes anything.
            future!!.setCallback { e, response ->
                API.handleIonResponse(context, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // One transaction, so the destination and all its related lists are
                        // committed together.
                        realm.executeTransaction {
                            // Parse destination data
                            fromJSON(response.getAsJsonObject("destination"), realm)
                            Sync.setSyncTime(context, "destinations")

                            // Parse asks data
                            Ask.fromJSONArray(realm, response.getAsJsonArray("asks"))
                            Sync.setSyncTime(context, "asks")

                            // Parse food data
                            Food.fromJSONArray(realm, response.getAsJsonArray("foods"))
                            Sync.setSyncTime(context, "foods")

                            // Parse spot data
                            Spot.fromJSONArray(realm, response.getAsJsonArray("spots"))
                            Sync.setSyncTime(context, "spots")

                            // Parse hotel data
                            Hotel.fromJSONArray(realm, response.getAsJsonArray("hotels"))
                            Sync.setSyncTime(context, "hotels")

                            // Parse hospital data
                            Hospital.fromJSONArray(realm, response.getAsJsonArray("hospitals"))
                            Sync.setSyncTime(context, "hospitals")

                            // Parse shop data
                            Shop.fromJSONArray(realm, response.getAsJsonArray("shops"))
                            Sync.setSyncTime(context, "shops")

                            // Parse blog data
                            Blog.fromJSONArray(realm, response.getAsJsonArray("blogs"), false)
                            Sync.setSyncTime(context, "blogs")

                            // Parse event data
                            Event.fromJSONArray(realm, response.getAsJsonArray("events"))
                            Sync.setSyncTime(context, "events")

                            // Runs inside the transaction lambda, so the handler is called before
                            // the commit happens.
                            handler.onSuccess()
                        }
                    }
                })
            }
        }
    }
}
