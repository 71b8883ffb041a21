/*
 * Turns tip objects from Gson JSON into Realm-stored Tips rows and looks them up by id.
 * fromJSONArray can first mark every stored tip inactive, then passes each element to fromJSON,
 * which fills a new object and upserts it on its id key. Both write through copyToRealmOrUpdate,
 * so Realm requires the caller to hold an open write transaction on the given Realm.
 */
package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import destination.id.android.core.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

public class Tips extends RealmObject {

    @PrimaryKey
    private int id;
    private int totalViewers;
    private String title;
    private String content;
    private Date created;
    private boolean isActive;
    private String iconURL;


    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public int getTotalViewers() {
        return totalViewers;
    }

    public void setTotalViewers(int totalViewers) {
        this.totalViewers = totalViewers;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public static RealmList<Tips> fromJSONArray(Realm realm, JsonArray data, boolean isReplaceAll) throws JSONException {
        // A full refresh marks every stored tip inactive first. Tips that reappear in data get
        // their JSON isActive value back from fromJSON, while tips absent from data stay inactive.
        if (isReplaceAll) {
            for (Tips tips : realm.where(Tips.class).findAll()) {
                tips.setActive(false);
                realm.copyToRealmOrUpdate(tips);
            }
        }
        RealmList<Tips> retList = new RealmList<>();
        for (JsonElement i : data) {
            // The list collects the unmanaged objects built by fromJSON, not Realm's managed
            // copies; an empty array gives an empty list.
            retList.add(Tips.fromJSON(i.getAsJsonObject(), realm));
        }
        return retList;
    }

    public static Tips fromJSON(JsonObject data, Realm realm) throws JSONException {
        Tips ret = new Tips();
        // Every key must be present and non-null: a missing key makes get return null and throws
        // NullPointerException, and a JSON null makes the getAs call throw.
        ret.setId(data.get("id").getAsInt());
        ret.setTotalViewers(data.get("totalViewers").getAsInt());
        ret.setTitle(data.get("title").getAsString());
        ret.setContent(data.get("content").getAsString());
        ret.setIconURL(data.get("iconURL").getAsString());
        ret.setActive(data.get("isActive").getAsBoolean());
        ret.setCreated(DateUtils.fromUnixTime(data.get("created").getAsLong()));
        realm.copyToRealmOrUpdate(ret);
        return ret;
    }

    public static Tips get(int id) {
        // Returns null when no tip has this id.
        return Realm.getDefaultInstance().where(Tips.class).equalTo("id", id).findFirst();
    }

}
