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
 * Local copy of a server moment, keyed by the server's id, so parsing the same moment again
 * overwrites the stored row.
 */
public class Moment extends RealmObject {

    /**
     * Unique ID.
     */
    @PrimaryKey
    private int id;

    /**
     * Total viewer who has been viewed this moment.
     */
    private int totalViewers;

    /**
     * Total viewer who has been left a review on this moment.
     */
    private int totalReviews;

    /**
     * Total viewer who has been liked this moment.
     */
    private int totalLiked;

    /**
     * Content of moment.
     */
    private String content;

    /**
     * Related destination of moment.
     */
    private String destination;

    /**
     * Creation date.
     */
    private Date created;

    /**
     * Departure time.
     */
    private Date departureTime;

    /**
     * Check if data that this object is still available in server.
     */
    private boolean isActive;

    /**
     * Associated user who posted this moment.
     */
    private User user;

    /**
     * List of reviews that associated with this moment.
     */
    private RealmList<Review> reviews;

    /**
     * List of photos that associated with this moment.
     */
    private RealmList<Photo> photos;



    // Getters & Setters start here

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

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public int getTotalLiked() {
        return totalLiked;
    }

    public void setTotalLiked(int totalLiked) {
        this.totalLiked = totalLiked;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public RealmList<Review> getReviews() {
        return reviews;
    }

    public void setReviews(RealmList<Review> reviews) {
        this.reviews = reviews;
    }

    public RealmList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(RealmList<Photo> photos) {
        this.photos = photos;
    }

    // Getters & Setters end here



    /**
     * Parse JSONArray to RealmList Moment.
     * @param realm Realm instance.
     * @param jsonArray JSONArray that will be parsed.
     * @param deactiveRest Make all previous data unavailable.
     * @return RealmList of Moment.
     */
    public static RealmList<Moment> fromJSONArray(Realm realm, JsonArray jsonArray,
                                                  boolean deactiveRest) throws JSONException
    {

        // This runs before parsing, so only moments in this response become active again and
        // stored moments missing from it stay inactive. It must run inside an open Realm write
        // transaction, as must every copyToRealmOrUpdate here.
        if (deactiveRest) {
            RealmResults<Moment> oldData = realm.where(Moment.class).findAll();

            for (Moment moment : oldData) {
                moment.setActive(false);

                realm.copyToRealmOrUpdate(moment);
            }
        }

        RealmList<Moment> moments = new RealmList<>();

        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Moment moment = fromJSON(jsonObject, realm);

            moments.add(moment);
        }

        return moments;
    }



    /**
     * Parse JSONObject to Moment.
     * @param realm Realm instance.
     * @param jsonObject JSONObject that will be parsed.
     * @return Moment object.
     */
    public static Moment fromJSON(JsonObject jsonObject, Realm realm) throws JSONException {
        Moment moment = new Moment();

        // Every key read with get() must be present. A missing key gives null, and the next call
        // throws a NullPointerException.
        moment.setId(jsonObject.get("id").getAsInt());
        moment.setTotalLiked(jsonObject.get("totalLiked").getAsInt());
        moment.setTotalViewers(jsonObject.get("totalViewers").getAsInt());
        // The server names the review count totalComments.
        moment.setTotalReviews(jsonObject.get("totalComments").getAsInt());
        moment.setContent(jsonObject.get("content").getAsString());
        moment.setActive(true);
        // created is read as a Unix timestamp, while departureTime below is a date string.
        moment.setCreated(DateUtils.fromUnixTime(
                jsonObject.get("created").getAsLong())
        );
        // The nested user is parsed and stored through User.fromJSON with the same realm.
        moment.setUser(
                User.fromJSON(jsonObject.getAsJsonObject("user"), realm)
        );

        // destination and departureTime may be JSON null, which leaves the field null, but the
        // keys themselves must exist.
        if (!jsonObject.get("destination").isJsonNull()) {
            moment.setDestination(jsonObject.get("destination").getAsString());
        }

        if (!jsonObject.get("departureTime").isJsonNull()) {
            moment.setDepartureTime(
                    DateUtils.fromDateString(jsonObject.get("departureTime").getAsString())
            );
        }

        // reviews and photos are optional. When a key is absent, that list field stays null on
        // this object.
        if (jsonObject.has("reviews")) {
            JsonArray reviewsJsonArray = jsonObject.getAsJsonArray("reviews");

            moment.setReviews(Review.fromJSONArray(realm,
                    reviewsJsonArray, Constant.INSTANCE.getMOMENT_TYPE_CODE()));
        }

        if (jsonObject.has("photos")) {
            JsonArray photosJsonArray = jsonObject.getAsJsonArray("photos");

            moment.setPhotos(Photo.fromJSONArray(realm, photosJsonArray,
                    Constant.INSTANCE.getMOMENT_TYPE_CODE()));
        }

        // Upserts by id. The returned object is the standalone instance, not the managed copy, so
        // later changes to it are not written to Realm.
        realm.copyToRealmOrUpdate(moment);

        return moment;
    }



    /**
     * Get one moment.
     * @param id Reference ID.
     * @return Moment object from database.
     */
    public static Moment get(int id) {
        // findFirst gives null when no stored moment has this id.
        return Realm.getDefaultInstance().where(Moment.class)
                .equalTo("id", id)
                .findFirst();
    }

}
