package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;

/**
 * This class is banner model
 */
public class Banner extends RealmObject {

    @PrimaryKey
    private int id;
    private String photoURL;
    private int type;
    private boolean isActive;

    /**
     * Get banner id
     * @return Integer
     */
    public int getId() {

        return id;

    }

    /**
     * Set banner id
     * @param id Integer
     */
    public void setId(int id) {

        this.id = id;

    }

    /**
     * Get banner photo url
     * @return String
     */
    public String getPhotoURL() {

        return photoURL;

    }

    /**
     * Set banner photo url
     * @param photoURL String
     */
    public void setPhotoURL(String photoURL) {

        this.photoURL = photoURL;

    }

    /**
     * Get banner is active or not
     * @return Boolean
     */
    public boolean isActive() {

        return isActive;

    }

    /**
     * Set banner is active or not
     * @param active Boolean
     */
    public void setActive(boolean active) {

        isActive = active;

    }

    /**
     * Get banner type
     * @return Integer
     */
    public int getType() {
        return type;
    }

    /**
     * Set banner type
     * @param type Integer
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parse from JSONArray to RealmList<Banner>
     * @param array JSONArray
     * @param isDeactivateOldBanner Boolean
     * @param realm Realm
     * @return RealmList<Banner>
     * @throws JSONException
     */
    public static RealmList<Banner> fromJSONArray(Realm realm, JsonArray array,
                                                  boolean isDeactivateOldBanner) throws JSONException {

        // When set, every stored banner is marked inactive before parsing, so banners missing from
        // the array or skipped below stay inactive. Needs a Realm write transaction.
        if(isDeactivateOldBanner) {

            RealmResults<Banner> oldBanners = realm.where(Banner.class).findAll();

            for (Banner item : oldBanners) {

                item.setActive(false);
                realm.copyToRealmOrUpdate(item);

            }

        }

        RealmList<Banner> banner = new RealmList<>();

        for(JsonElement rawItem : array) {

            JsonObject item = rawItem.getAsJsonObject();

            // Items with a null photoURL are skipped, so they are neither stored nor returned. The
            // key must still be present.
            if(!item.get("photoURL").isJsonNull())
                banner.add(Banner.fromJSON(item, realm));

        }

        return banner;

    }

    /**
     * Parse JSONObject to Banner
     * @param object JSONObject
     * @param realm Realm
     * @return Banner
     * @throws JSONException
     */
    public static Banner fromJSON(JsonObject object, Realm realm) throws JSONException {

        Banner banner = new Banner();
        banner.setId(object.get("id").getAsInt());
        banner.setActive(object.get("isActive").getAsBoolean());
        banner.setType(object.get("type").getAsInt());

        // Only matters when fromJSON is called directly. Through fromJSONArray, photoURL is never
        // null here.
        if(!object.get("photoURL").isJsonNull())
            banner.setPhotoURL(object.get("photoURL").getAsString());

        realm.copyToRealmOrUpdate(banner);

        return banner;

    }

    /**
     * Method to get banner by id
     * @param id Integer
     * @param type Integer, not used in the query
     * @return Banner
     */
    public static Banner get(int id, int type) {

        // The type argument is ignored. Lookup is by id alone and returns null when none matches.
        return Realm.getDefaultInstance()
                .where(Banner.class)
                .equalTo("id", id)
                .findFirst();

    }

    public static RealmResults<Banner> getByType(int type) {

        // Returns only active banners of this type. After a deactivating refresh, that means only
        // those in the latest array.
        return Realm.getDefaultInstance()
                .where(Banner.class)
                .equalTo("isActive", true)
                .equalTo("type", type)
                .findAll();

    }

}
