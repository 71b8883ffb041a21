package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

import org.json.JSONException;

/**
 * Marks one object ID of a given type as liked. Rows are keyed by a random UUID, not by objectID
 * and type.
 */
public class Like extends RealmObject {

    /**
     * Unique ID.
     */
    @PrimaryKey
    private String id;

    /**
     * ObjectID that liked.
     */
    private int objectID;

    /**
     * Type of object.
     */
    private int type;



    // Getters & Setters start here

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getObjectID() {
        return objectID;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    // Getters & Setters end here



    /**
     * Store a Like for every object ID in the JSONArray.
     * @param realm Realm instance.
     * @param jsonArray JSONArray of object IDs that will be parsed.
     * @param type Type of object.
     */
    public static void fromJSONArray(Realm realm, JsonArray jsonArray, int type)
            throws JSONException {

        // Each element must be a JSON number, because getAsInt throws on objects and arrays. An
        // empty array stores nothing.
        for (JsonElement jsonElement : jsonArray) {
            int id = jsonElement.getAsInt();

            fromJSON(realm, id, type);
        }
    }



    /**
     * Store a Like for the given object.
     * @param realm Realm instance.
     * @param id ID of object.
     * @param type Type of object.
     */
    public static void fromJSON(Realm realm, int id, int type) {
        Like like = new Like();

        // A fresh UUID on each call means copyToRealmOrUpdate always inserts, so storing the same
        // object ID and type twice leaves two rows.
        like.setId(UUID.randomUUID().toString());
        like.setObjectID(id);
        like.setType(type);

        realm.copyToRealmOrUpdate(like);
    }



    /**
     * Get one like.
     * @param id Reference ID.
     * @return Like object from database.
     */
    public static Like get(String id) {
        return Realm.getDefaultInstance().where(Like.class)
                .equalTo("id", id)
                .findFirst();
    }

}
