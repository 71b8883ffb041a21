/*
 * Stores image records in Realm under a string key made from an owner-type code and the server id.
 * fromJSONArray first marks every stored photo of one type inactive. It then passes each JSON
 * element to fromJSON, which writes the photo back with the server's isActive value. Photos
 * missing from the latest array therefore stay stored but inactive. get rebuilds the same key to
 * find one, and all writes here need an open Realm write transaction.
 */
package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;

public class Photo extends RealmObject {

    /**
     * Holds type + "-" + server id, so type 2 with id 15 gives "2-15" and equal server ids under
     * different types never overwrite each other.
     */
    @PrimaryKey
    private String id;

    private boolean isActive;
    private String photoURL;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static RealmList<Photo> fromJSONArray(Realm realm, JsonArray objectArray, int type) throws JSONException {
        // The reset covers every photo of this type, whichever shop or spot lists it.
        for (Photo photo : realm.where(Photo.class).equalTo("type", type).findAll()) {
            photo.setActive(false);
            realm.copyToRealmOrUpdate(photo);
        }

        RealmList<Photo> photos = new RealmList<>();

        for (JsonElement object : objectArray) {
            photos.add(fromJSON(object.getAsJsonObject(), realm, type));
        }

        return photos;
    }

    public static Photo fromJSON(JsonObject object, Realm realm, int type) throws JSONException {
        Photo photo = new Photo();

        photo.setId(type + "-" + object.get("id").getAsInt());
        photo.setActive(object.get("isActive").getAsBoolean());
        photo.setType(type);
        // A JSON null leaves photoURL null on the stored photo.
        if (!object.get("photoURL").isJsonNull()) {
            photo.setPhotoURL(object.get("photoURL").getAsString());
        }

        realm.copyToRealmOrUpdate(photo);

        return photo;
    }

    public static Photo get(int id, int type) {
        return Realm.getDefaultInstance().where(Photo.class).equalTo("id", type + "-" + id).findFirst();
    }

}
