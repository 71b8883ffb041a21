/*
 * Maps server JSON for food places into Realm rows and looks them up by id. fromJSONArray first
 * flags every stored Food inactive, then passes each array element to fromJSON. fromJSON fills a
 * new object, hands nested photo and review arrays to Photo and Review with the food type code,
 * and writes the object with copyToRealmOrUpdate. Rows are keyed on id, so a refresh overwrites
 * matching rows and leaves absent ones stored but inactive. Both parsers write to the Realm they
 * are given, so callers must hold an open write transaction on it.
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
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

public class Food extends RealmObject{
    /**
     * Primary key: copyToRealmOrUpdate replaces an existing row with the same id instead of adding
     * a second one.
     */
    @PrimaryKey
    private int id;
    private int destinationID;
    private int rating;
    private String name;
    private String address;
    private String phone;
    private String description;
    private int totalViewers;
    private boolean isActive;
    private String photoURL;
    /**
     * Latitude and longitude stay 0.0 when "lat" or "long" is JSON null, so a stored 0.0 may mean
     * the coordinate was absent.
     */
    private double latitude;
    private double longitude;
    private Date created;
    private Date lastUpdated;
    /**
     * Photos and reviews stay null unless the JSON has the "photos" or "reviews" key.
     */
    private RealmList<Photo> photos;
    private RealmList<Review> reviews;

    public int getId() {
        return id;
    }

    /**
     * Private, so the id is set only by fromJSON, from the "id" key.
     */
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

    public void setActive(boolean isActive) {
        this.isActive = isActive;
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

    /**
     * Returns parsed entries in array order. An empty array still deactivates every stored row and
     * returns an empty list. If two elements share id 7, both appear in the list, but the stored
     * row holds the later one.
     */
    public static RealmList<Food> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {

        // Mark every stored entry inactive before the fresh list is applied
        RealmQuery<Food> q = realm.where(Food.class);
        RealmResults<Food> r = q.findAll();
        for (Food d : r) {
            // This must run before parsing: entries in the new array then take isActive from their
            // JSON, while rows missing from it keep false.
            d.setActive(false);
            realm.copyToRealmOrUpdate(d);
        }

        RealmList<Food> foods = new RealmList<>();

        for (JsonElement o : jsonArray) {
            Food food = Food.fromJSON(o.getAsJsonObject(), realm);
            foods.add(food);
        }
        return foods;
    }

    /**
     * Keys "id" through "lastUpdated" must be present, because json.get gives null for a missing
     * key and the getAs call after it then throws. "photo", "lat" and "long" must also be present
     * but may be JSON null.
     */
    public static Food fromJSON(JsonObject json, Realm realm) throws JSONException {
        Food d = new Food();
        d.setId(json.get("id").getAsInt());
        d.setDestinationID(json.get("destinationID").getAsInt());
        d.setRating(json.get("rating").getAsInt());
        d.setName(json.get("name").getAsString());
        d.setAddress(json.get("address").getAsString());
        d.setPhone(json.get("phone").getAsString());
        d.setDescription(json.get("description").getAsString());
        d.setTotalViewers(json.get("totalViewers").getAsInt());
        d.setActive(json.get("isActive").getAsBoolean());
        // The JSON times are longs that DateUtils.fromUnixTime turns into Date values.
        d.setCreated(DateUtils.fromUnixTime(json.get("created").getAsLong()));
        d.setLastUpdated(DateUtils.fromUnixTime(json.get("lastUpdated").getAsLong()));
        if(!json.get("photo").isJsonNull()) {
            d.setPhotoURL(json.get("photo").getAsString());
        }
        if(!json.get("lat").isJsonNull()){
            d.setLatitude(json.get("lat").getAsDouble());
        }
        if(!json.get("long").isJsonNull()){
            d.setLongitude(json.get("long").getAsDouble());
        }
        if(json.has("photos")) {
            // The food type code is passed to the photo parser along with the array, and likewise
            // to the review parser below.
            d.setPhotos(Photo.fromJSONArray(realm, json.getAsJsonArray("photos"), Constant.INSTANCE.getFOOD_TYPE_CODE()));
        }
        if(json.has("reviews")) {
            d.setReviews(Review.fromJSONArray(realm, json.getAsJsonArray("reviews"), Constant.INSTANCE.getFOOD_TYPE_CODE()));
        }
        // The managed copy this call returns is not kept; the method returns the unmanaged object
        // it built.
        realm.copyToRealmOrUpdate(d);
        return d;
    }

    /**
     * Queries the default Realm, not a passed one; findFirst gives null when no row has this id.
     */
    public static Food get(int id) {
        return Realm.getDefaultInstance().where(Food.class).equalTo("id", id).findFirst();
    }
}
