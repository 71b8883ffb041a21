/*
 * Records a log entry with an int type, a creation time and a User, loaded from Gson JSON into
 * Realm. fromJSONArray marks every stored FollowerLog inactive, then fromJSON parses each element,
 * marks it active and upserts it by id along with its User. get reads one back by id from the
 * default Realm. Calls that write need an open Realm write transaction.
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

public class FollowerLog extends RealmObject {

    @PrimaryKey
    private int id;
    /**
     * Int code copied as-is from the JSON type field; its values are not checked here.
     */
    private int type;
    private Date created;
    /**
     * Cleared for every stored log by fromJSONArray and set again only for logs in the new array.
     */
    private boolean isActive;
    private User user;

    //region Getter

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isActive() {
        return isActive;
    }

    public User getUser() {
        return user;
    }


    //endregion

    //region Setter

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setUser(User user) {
        this.user = user;
    }

    //endregion

    //region JSON Converter

    public static RealmList<FollowerLog> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {
        // Example: stored ids 1 and 2 with an empty array leave both inactive and return an empty
        // list.
        RealmResults<FollowerLog> followerLogFound = realm.where(FollowerLog.class).findAll();
        // Deactivate stored logs, it is up to the updater to activate them again
        for(FollowerLog f : followerLogFound) {
            f.setActive(false);
            realm.copyToRealmOrUpdate(f);
        }

        RealmList<FollowerLog> followerLogs = new RealmList<>();
        for(JsonElement jsonLog : jsonArray) {
            followerLogs.add(fromJSON(jsonLog.getAsJsonObject(), realm));
        }
        return followerLogs;
    }

    public static FollowerLog fromJSON(JsonObject jsonObj, Realm realm) throws JSONException {
        FollowerLog addFollowerLog = new FollowerLog();
        addFollowerLog.setId(jsonObj.get("id").getAsInt());
        addFollowerLog.setCreated(DateUtils.fromUnixTime(jsonObj.get("created").getAsLong()));
        addFollowerLog.setType(jsonObj.get("type").getAsInt());
        addFollowerLog.setUser(User.fromJSON(jsonObj.getAsJsonObject("user"), realm));
        addFollowerLog.setActive(true);

        // copyToRealmOrUpdate inserts a new log, or overwrites the stored one that has the same
        // id.
        realm.copyToRealmOrUpdate(addFollowerLog);
        return addFollowerLog;
    }

    //endregion

    //region Realm Method

    public static FollowerLog get(int id) {
        return Realm.getDefaultInstance().where(FollowerLog.class).equalTo("id", id).findFirst();
    }

    //endregion
}
