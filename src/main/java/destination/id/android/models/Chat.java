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

/**
 * This class is model for chat
 */
public class Chat extends RealmObject {

    /**
     * Primary key. A repeated id in the array overwrites the earlier row.
     */
    @PrimaryKey
    private int id;
    private int userID;
    private String value;
    private Date created;

    /**
     * Return chat id
     * @return Integer
     */
    public int getId() {

        return id;

    }

    /**
     * Set chat id
     * @param id Integer
     */
    public void setId(int id) {

        this.id = id;

    }

    /**
     * Return chat message value
     * @return String
     */
    public String getValue() {

        return value;

    }

    /**
     * Set chat value
     * @param value String
     */
    public void setValue(String value) {

        this.value = value;

    }

    /**
     * Return chat timestamp
     * @return Date
     */
    public Date getCreated() {

        return created;

    }

    /**
     * Set chat timestamp
     * @param created Date
     */
    public void setCreated(Date created) {

        this.created = created;

    }

    /**
     * Get user origin
     * @return Integer
     */
    public int getUserID() {
        return userID;
    }

    /**
     * Set user origin
     * @param userID Integer
     */
    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Parse JSONArray to RealmList
     * @param realm Realm
     * @param array JsonArray
     * @return RealmList<Chat>
     * @throws JSONException
     */
    public static RealmList<Chat> fromJSONArray(Realm realm, JsonArray array) throws JSONException {
        // Unlike the other models, nothing is deactivated first, so chats not in the array are
        // left as they are.
        RealmList<Chat> chats = new RealmList<>();
        for(JsonElement item : array) {
            chats.add(fromJSON(item.getAsJsonObject(), realm));
        }
        return chats;
    }

    /**
     * Parse JSONObject to Chat model
     * @param object JSONObject
     * @param realm Realm
     * @return Chat
     */
    public static Chat fromJSON(JsonObject object, Realm realm) {

        Chat data = new Chat();
        // All four keys are required and must be non-null, or the getter call throws.
        data.setId(object.get("id").getAsInt());
        data.setValue(object.get("value").getAsString());
        data.setUserID(object.get("userID").getAsInt());
        data.setCreated(DateUtils.fromUnixTime(object.get("created").getAsLong()));

        // Inserts or overwrites by id and needs a Realm write transaction. The unmanaged instance
        // is returned.
        realm.copyToRealmOrUpdate(data);

        return data;

    }

    /**
     * Get chat by id
     * @param id Integer
     * @return Chat
     */
    public static Chat get(int id) {
        // Looks up in the default Realm and returns null when no chat has this id.
        return Realm.getDefaultInstance()
                .where(Chat.class)
                .equalTo("id", id)
                .findFirst();
    }
}
