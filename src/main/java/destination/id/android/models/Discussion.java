/*
 * Maps a discussion with a User to a Realm record built from Gson JSON. fromJSONArray first marks
 * every stored Discussion inactive, then runs fromJSON on each element. fromJSON sets the
 * discussion active again and upserts it by id, along with its User and its optional Chat list.
 * get reads one back by id. Every write needs the caller to hold an open Realm write transaction.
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

public class Discussion extends RealmObject {

    /**
     * copyToRealmOrUpdate matches on this id, so a JSON discussion whose id is already stored
     * replaces that record.
     */
    @PrimaryKey
    private int id;
    private User user;

    private String lastMessage;
    private Date lastUpdated;
    private RealmList<Chat> chats;

    /**
     * Cleared for every stored discussion by fromJSONArray and set again only for discussions
     * present in the new array.
     */
    private boolean isActive;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public Discussion() {}

    //region Getter

    public int getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public RealmList<Chat> getChats() {
        return chats;
    }

    public boolean isActive() {
        return isActive;
    }

    //endregion

    //region Setter

    public void setId(int id) {
        this.id = id;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setChats(RealmList<Chat> chats) {
        this.chats = chats;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    //endregion

    //region Convert JSON

    public static RealmList<Discussion> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {
        // Example: stored ids 1, 2 and 3 with an array holding 2 and 4 leave 1 and 3 inactive and
        // 2 and 4 active, and return [2, 4].
        RealmResults<Discussion> discussionFound = realm.where(Discussion.class).findAll();
        // Deactivate stored discussions, it is up to the updater to activate them again
        for(Discussion d : discussionFound) {
            d.setActive(false);
            realm.copyToRealmOrUpdate(d);
        }

        RealmList<Discussion> discussions = new RealmList<>();
        for (JsonElement obj : jsonArray) {
            discussions.add(fromJSON(obj.getAsJsonObject(), realm));
        }

        return discussions;
    }

    public static Discussion fromJSON(JsonObject jsonObj, Realm realm) throws JSONException {
        Discussion addDiscussion = new Discussion();
        addDiscussion.setId(jsonObj.get("id").getAsInt());
        addDiscussion.setUser(User.fromJSON(jsonObj.getAsJsonObject("user"), realm));
        addDiscussion.setLastMessage(jsonObj.get("lastMessage").getAsString());
        addDiscussion.setActive(true);
        addDiscussion.setLastUpdated(DateUtils.fromUnixTime(jsonObj.get("lastUpdated").getAsLong()));

        // Without a chats key the chat list is left unset rather than loaded.
        if (jsonObj.has("chats")) {
            addDiscussion.setChats(Chat.fromJSONArray(realm, jsonObj.getAsJsonArray("chats")));
        }

        // Writes the discussion and the nested objects it references; the object returned is the
        // one built here, not the managed copy.
        realm.copyToRealmOrUpdate(addDiscussion);
        return addDiscussion;
    }

    //endregion

    //region Realm Methods

    public static Discussion get(int id) {
        return Realm.getDefaultInstance().where(Discussion.class).equalTo("id", id).findFirst();
    }

    //endregion
}
