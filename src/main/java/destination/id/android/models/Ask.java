package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import destination.id.android.core.Constant;
import destination.id.android.core.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

/**
 * This class is ask model
 */
public class Ask extends RealmObject {

    /**
     * Primary key that copyToRealmOrUpdate uses to match an existing ask. A repeated id in one
     * array overwrites the earlier row.
     */
    @PrimaryKey
    private int id;
    private int destinationID;
    private String destinationName;
    private int totalViewers;
    private int totalComments;
    private int totalLiked;
    private String question;
    private Date created;
    private RealmList<Review> reviews;
    private boolean isActive;
    private User user;

    /**
     * Get ask id
     * @return Int
     */
    public int getId() {

        return id;

    }

    /**
     * Set ask id
     * @param id Integer
     */
    private void setId(int id) {

        this.id = id;

    }

    /**
     * Get destination id
     * @return Int
     */
    public int getDestinationID() {

        return destinationID;

    }

    /**
     * Set destination id
     * @param destinationID Integer
     */
    public void setDestinationID(int destinationID) {

        this.destinationID = destinationID;

    }

    /**
     * Get total viewer
     * @return Integer
     */
    public int getTotalViewers() {

        return totalViewers;

    }

    /**
     * Set total viewers
     * @param totalViewers Integer
     */
    public void setTotalViewers(int totalViewers) {

        this.totalViewers = totalViewers;

    }

    /**
     * Return ask question
     * @return String
     */
    public String getQuestion() {

        return question;

    }

    /**
     * Set ask question
     * @param question String
     */
    public void setQuestion(String question) {

        this.question = question;

    }

    /**
     * Return timestamp of ask was created
     * @return Date
     */
    public Date getCreated() {

        return created;

    }

    /**
     * Set created
     * @param created Date
     */
    public void setCreated(Date created) {

        this.created = created;

    }

    /**
     * Return reviews of ask
     * @return RealmList<Review>
     */
    public RealmList<Review> getReviews() {

        return reviews;

    }

    /**
     * Set reviews
     * @param reviews RealmList<Review>
     */
    public void setReviews(RealmList<Review> reviews) {

        this.reviews = reviews;

    }

    /**
     * Return ask is active or not
     * @return Boolean
     */
    public boolean isActive() {

        return isActive;

    }

    /**
     * Set ask is active
     * @param active Boolean
     */
    public void setActive(boolean active) {

        isActive = active;

    }

    /**
     * Return user who posted ask
     * @return User
     */
    public User getUser() {

        return user;

    }

    /**
     * Set ask user
     * @param user User
     */
    public void setUser(User user) {

        this.user = user;

    }

    /**
     * Return total ask comments
     * @return Integer
     */
    public int getTotalComments() {

        return totalComments;

    }

    /**
     * Set total comment
     * @param totalComments Integer
     */
    public void setTotalComments(int totalComments) {

        this.totalComments = totalComments;

    }

    /**
     * Get total liked
     * @return Integer
     */
    public int getTotalLiked() {
        return totalLiked;
    }

    /**
     * Set total liked
     * @param totalLiked Integer
     */
    public void setTotalLiked(int totalLiked) {
        this.totalLiked = totalLiked;
    }

    /**
     * Get destination name
     * @return String
     */
    public String getDestinationName() {
        return destinationName;
    }

    /**
     * Set destination name
     * @param destinationName String
     */
    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * Parse json array to RealmList of ask model
     * @param realm Realm
     * @param array JsonArray
     * @return RealmList<Ask>
     * @throws JSONException
     */
    public static RealmList<Ask> fromJSONArray(Realm realm, JsonArray array) throws JSONException {

        // Every stored ask is marked inactive first. Each incoming ask is then rewritten with its
        // own isActive, so asks absent from the array stay inactive. This must run inside a Realm
        // write transaction.
        RealmResults<Ask> oldAsk = realm.where(Ask.class).findAll();

        for (Ask item : oldAsk) {

            item.setActive(false);
            realm.copyToRealmOrUpdate(item);

        }

        RealmList<Ask> data = new RealmList<>();

        for(JsonElement item : array) {

            data.add(Ask.fromJSON(item.getAsJsonObject(), realm));

        }

        return data;

    }

    /**
     * Parse json object to ask model
     * @param object JsonObject
     * @return Ask
     */
    public static Ask fromJSON(JsonObject object, Realm realm) throws JSONException {

        Ask data = new Ask();
        // These keys are required. A missing key or a JSON null makes the getter call throw before
        // the ask is written.
        data.setId(object.get("id").getAsInt());
        data.setTotalViewers(object.get("totalViewers").getAsInt());
        data.setTotalComments(object.get("totalComments").getAsInt());
        data.setTotalLiked(object.get("totalLiked").getAsInt());
        data.setQuestion(object.get("question").getAsString());
        data.setDestinationName(object.get("destinationName").getAsString());
        data.setActive(object.get("isActive").getAsBoolean());
        data.setCreated(DateUtils.fromUnixTime(object.get("created").getAsLong()));
        // The user is parsed and stored through its own model before the ask is written.
        data.setUser(User.fromJSON(object.getAsJsonObject("user"), realm));

        // A JSON null destinationID is stored as 0. The key itself must be present, or get returns
        // null and this throws.
        if (!object.get("destinationID").isJsonNull()) {

            data.setDestinationID(object.get("destinationID").getAsInt());

        } else {

            data.setDestinationID(0);

        }

        // Reviews are parsed only when the key exists, and they are tagged with the ask type code.
        if (object.has("reviews"))
            data.setReviews(Review.fromJSONArray(
                    realm,
                    object.getAsJsonArray("reviews"),
                    Constant.INSTANCE.getASK_TYPE_CODE()
            ));

        // Inserts the row with this id, or overwrites it. The object returned is the unmanaged one
        // built here, not the stored copy.
        realm.copyToRealmOrUpdate(data);

        return data;

    }

    /**
     * Get ask by id
     * @param id Integer
     * @return Ask
     */
    public static Ask get(int id) {

        // Uses the default Realm, not the one passed to the parsers. Returns null when no ask has
        // this id.
        return Realm.getDefaultInstance()
                .where(Ask.class)
                .equalTo("id" , id)
                .findFirst();

    }

}
