/*
 * Stores reviews in Realm under the same type-plus-id string key used for photos. fromJSONArray
 * turns each element of a JSON array into a Review through fromJSON. fromJSON builds the nested
 * user, copies the text, the optional rating and the creation time, and writes the review with
 * copyToRealmOrUpdate inside the caller's write transaction. Unlike the photo import, nothing
 * stored earlier is marked inactive or removed, so old reviews remain. get finds a review by
 * rebuilding the key.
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

public class Review extends RealmObject {

    /**
     * Built as type + "-" + server id: id 7 under type 3 becomes "3-7", and get(7, 3) finds it
     * again.
     */
    @PrimaryKey
    private String id;
    private int type;
    private Date created;
    private int rating;
    private User user;
    private String review;
    private boolean isLiked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public static RealmList<Review> fromJSONArray(Realm realm, JsonArray objectArray, int type) throws JSONException {
        RealmList<Review> reviews = new RealmList<>();

        for (JsonElement object : objectArray) {
            reviews.add(fromJSON(object.getAsJsonObject(), realm, type));
        }

        return reviews;
    }

    public static Review fromJSON(JsonObject object, Realm realm, int type) throws JSONException {
        Review review = new Review();

        review.setId(type + "-" + object.get("id").getAsInt());
        // The nested "user" object is handed to User.fromJSON with the same Realm, so the user is
        // handled in the same transaction as the review.
        review.setUser(User.fromJSON(object.getAsJsonObject("user"), realm));
        review.setReview(object.get("review").getAsString());
        // Without a "rating" key the field keeps its default of 0; "review" and "created" have no
        // such check and must be present.
        if (object.has("rating")) {
            review.setRating(object.get("rating").getAsInt());
        }
        review.setType(type);
        review.setCreated(DateUtils.fromUnixTime(object.get("created").getAsLong()));

        // The list and return value hold the instance built here, not the managed copy this call
        // creates.
        realm.copyToRealmOrUpdate(review);

        return review;
    }

    public static Review get(int id, int type) {
        return Realm.getDefaultInstance().where(Review.class).equalTo("id", type + "-" + id).findFirst();
    }

}
