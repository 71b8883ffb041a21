/*
 * Stores a follower relation as a Realm record loaded from Gson JSON, with its creation time, a
 * follow-back flag and the related User. fromJSONArray marks every stored Follower inactive, then
 * fromJSON parses each element, sets it active and upserts it by id together with its User. get
 * reads one back by id. The caller must hold an open Realm write transaction.
 */
package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import destination.id.android.core.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

public class Follower extends RealmObject {

    @PrimaryKey
    private int id;

    private Date created;
    private boolean isFollback;
    private User user;

    /**
     * False after fromJSONArray for every stored follower that is absent from the latest array.
     */
    private boolean isActive;

    //region Getter

    public int getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isFollback() {
        return isFollback;
    }

    public User getUser() {
        return user;
    }

    public boolean isActive() {
        return isActive;
    }

    //endregion

    //region Setter

    public void setId(int id) {
        this.id = id;
    }

    public void setFollback(boolean followback) {
        isFollback = followback;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    //endregion

    //region JSON Converter

    public static RealmList<Follower> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {
        // Example: stored ids 10 and 11 with an array holding 11 leave 10 inactive and 11 active,
        // and return [11].
        RealmResults<Follower> followerFound = realm.where(Follower.class).findAll();
        // Deactivate stored followers, it is up to the updater to activate them again
        for(Follower f : followerFound) {
            f.setActive(false);
            realm.copyToRealmOrUpdate(f);
        }

        RealmList<Follower> followers = new RealmList<>();
        for(JsonElement jsonFollower : jsonArray) {
            followers.add(fromJSON(jsonFollower.getAsJsonObject(), realm));
        }
        return followers;
    }

    public static Follower fromJSON(JsonObject jsonObj, Realm realm) throws JSONException {
        Follower addFollower = new Follower();
        addFollower.setId(jsonObj.get("id").getAsInt());
        addFollower.setCreated(DateUtils.fromUnixTime(jsonObj.get("created").getAsLong()));
        addFollower.setFollback(jsonObj.get("isFollback").getAsBoolean());
        // User.fromJSON is given the same Realm, so the nested user is parsed before this follower
        // is upserted.
        addFollower.setUser(User.fromJSON(jsonObj.getAsJsonObject("user"), realm));
        addFollower.setActive(true);

        // An upsert by id replaces every field of an existing follower with the parsed values.
        realm.copyToRealmOrUpdate(addFollower);
        return addFollower;
    }

    //endregion

    //region Realm Methods

    public static Follower get(int id) {
        return Realm.getDefaultInstance().where(Follower.class).equalTo("id", id).findFirst();
    }

    //endregion

}
