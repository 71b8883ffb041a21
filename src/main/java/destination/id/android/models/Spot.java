/*
 * Keeps spot records in Realm, keyed by the server's integer id, alongside their photo galleries
 * and reviews. fromJSONArray marks every stored spot inactive, then imports each JSON element
 * through fromJSON. fromJSON reads the plain fields, rating and timestamps, then the optional
 * coordinates and cover photo, and finally the optional photos and reviews. Each nested item gets
 * a key built with the spot type code. The spot itself is written last with copyToRealmOrUpdate,
 * inside the caller's write transaction. Spots absent from the array stay inactive, and get reads
 * one from the default Realm.
 */
package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import destination.id.android.core.Constant;
import destination.id.android.core.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

public class Spot extends RealmObject {

    @PrimaryKey
    private int id;
    private int destinationID;
    private String name;
    private String address;
    private String phone;
    private String description;
    private int totalViewers;
    private double latitude;
    private double longitude;
    private RealmList<Photo> photos;
    /**
     * Reviews for this spot, keyed like photos with the spot type code, for example "<code>-7" for
     * review id 7.
     */
    private RealmList<Review> reviews;
    private Date created, lastUpdated;
    private boolean isActive;
    private String photoURL;
    /**
     * Unlike Review.rating, this is read without a presence check, so every spot in the payload
     * must carry "rating".
     */
    private int rating;

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public int getDestinationID() {
        return destinationID;
    }

    public void setDestinationID(int destinationID) {
        this.destinationID = destinationID;
    }

    public int getTotalViewers() {
        return totalViewers;
    }

    public void setTotalViewers(int totalViewers) {
        this.totalViewers = totalViewers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public RealmList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(RealmList<Photo> photos) {
        this.photos = photos;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public RealmList<Review> getReviews() {
        return reviews;
    }

    public void setReviews(RealmList<Review> reviews) {
        this.reviews = reviews;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public static RealmList<Spot> fromJSONArray(Realm realm, JsonArray objectArray) throws JSONException {
        // Every stored spot is reset, so the incoming array must be the complete list, or omitted
        // spots will disappear from active queries.
        for (Spot spot : realm.where(Spot.class).findAll()) {
            spot.setActive(false);
            realm.copyToRealmOrUpdate(spot);
        }

        RealmList<Spot> spots = new RealmList<>();

        for (JsonElement object : objectArray) {
            spots.add(fromJSON(object.getAsJsonObject(), realm));
        }

        return spots;
    }

    public static Spot fromJSON(JsonObject object, Realm realm) throws JSONException {
        Spot spot = new Spot();

        // Everything through lastUpdated is read unconditionally; a missing key or JSON null there
        // stops the import of this spot.
        spot.setId(object.get("id").getAsInt());
        spot.setDestinationID(object.get("destinationID").getAsInt());
        spot.setRating(object.get("rating").getAsInt());
        spot.setName(object.get("name").getAsString());
        spot.setAddress(object.get("address").getAsString());
        spot.setPhone(object.get("phone").getAsString());
        spot.setDescription(object.get("description").getAsString());
        spot.setTotalViewers(object.get("totalViewers").getAsInt());
        spot.setActive(object.get("isActive").getAsBoolean());
        spot.setCreated(DateUtils.fromUnixTime(object.get("created").getAsLong()));
        spot.setLastUpdated(DateUtils.fromUnixTime(object.get("lastUpdated").getAsLong()));
        if (!object.get("photo").isJsonNull()) {
            spot.setPhotoURL(object.get("photo").getAsString());
        }
        // Null coordinates leave latitude or longitude at 0.0.
        if (!object.get("lat").isJsonNull()) {
            spot.setLatitude(object.get("lat").getAsDouble());
        }
        if (!object.get("long").isJsonNull()) {
            spot.setLongitude(object.get("long").getAsDouble());
        }
        if (object.has("photos")) {
            // This resets every spot-type photo before importing this spot's gallery, so it is not
            // limited to this spot's earlier photos.
            spot.setPhotos(Photo.fromJSONArray(realm, object.getAsJsonArray("photos"), Constant.INSTANCE.getSPOT_TYPE_CODE()));
        }
        if (object.has("reviews")) {
            // Reviews are appended and never deactivated, so ones the server no longer lists
            // remain stored.
            spot.setReviews(Review.fromJSONArray(realm, object.getAsJsonArray("reviews"), Constant.INSTANCE.getSPOT_TYPE_CODE()));
        }

        // Writing the spot last lets the photos and reviews it references match rows already saved
        // under the same keys, updating them rather than duplicating them.
        realm.copyToRealmOrUpdate(spot);

        return spot;
    }

    public static Spot get(int id) {
        return Realm.getDefaultInstance().where(Spot.class).equalTo("id", id).findFirst();
    }

}
