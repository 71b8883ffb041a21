/*
 * Builds Realm-stored User rows from Gson JSON objects and fetches them by id. fromJSONArray
 * passes each array element to fromJSON. fromJSON reads four required keys, copies four nullable
 * ones only when they are not JSON null, and upserts the result on its id primary key through
 * copyToRealmOrUpdate, so the caller needs an open write transaction. get reads from the default
 * Realm instance.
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

public class User extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String photoURL;
    private String email;
    private String mobileNumber;
    private int totalFollowers;
    private int gender;
    private String username;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public static RealmList<User> fromJSONArray(Realm realm, JsonArray data) throws JSONException {
        RealmList<User> retList = new RealmList<>();
        for (JsonElement i : data) {
            retList.add(fromJSON(i.getAsJsonObject(), realm));
        }
        return retList;
    }

    public static User fromJSON(JsonObject data, Realm realm) throws JSONException {
        User ret = new User();
        // id, name, email and totalFollowers must be present and non-null, or the get and getAs
        // calls throw.
        ret.setId(data.get("id").getAsInt());
        ret.setName(data.get("name").getAsString());
        ret.setEmail(data.get("email").getAsString());
        ret.setTotalFollowers(data.get("totalFollowers").getAsInt());
        // The four optional keys must still exist, since isJsonNull is called on get's result. A
        // JSON null leaves the field at its default: null for strings and 0 for gender.
        if (!data.get("username").isJsonNull()) {
            ret.setUsername(data.get("username").getAsString());
        }
        if (!data.get("mobileNumber").isJsonNull()) {
            ret.setMobileNumber(data.get("mobileNumber").getAsString());
        }
        if (!data.get("gender").isJsonNull()) {
            ret.setGender(data.get("gender").getAsInt());
        }
        if (!data.get("photoURL").isJsonNull()) {
            ret.setPhotoURL(data.get("photoURL").getAsString());
        }
        // The upsert writes every field, so a JSON null here replaces a previously stored
        // username, phone, gender or photo with that default. The unmanaged ret is returned, not
        // the managed copy.
        realm.copyToRealmOrUpdate(ret);
        return ret;
    }

    public static User get(int id) {
        // Yields null when no user has this id.
        return Realm.getDefaultInstance().where(User.class).equalTo("id", id).findFirst();
    }

}
