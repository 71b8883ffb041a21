/*
 * Keeps shop records in Realm, keyed by the server's integer id. fromJSONArray first marks every
 * stored shop inactive, then imports each JSON element through fromJSON. fromJSON reads the plain
 * fields, the timestamps, the optional coordinates and cover photo, and the optional photo
 * gallery, then writes the shop with copyToRealmOrUpdate. A shop absent from the latest array
 * stays stored but inactive, while listed shops take the isActive value the server sends. Every
 * write needs an open Realm write transaction, and get reads from the default Realm.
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

public class Shop extends RealmObject {

    /**
     * Taken directly from the server id; setId is private, so only fromJSON assigns it.
     */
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
     * Both come from numeric Unix-time values converted by DateUtils.fromUnixTime.
     */
    private Date created, lastUpdated;
    private boolean isActive;
    /**
     * A single cover image from the "photo" key, kept apart from the photos gallery list.
     */
    private String photoURL;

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

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public static RealmList<Shop> fromJSONArray(Realm realm, JsonArray objectArray) throws JSONException {
        // Deactivation spans all shops, not just one destinationID, so the array is treated as the
        // full current set.
        for (Shop shop : realm.where(Shop.class).findAll()) {
            shop.setActive(false);
            realm.copyToRealmOrUpdate(shop);
        }

        RealmList<Shop> shops = new RealmList<>();

        for (JsonElement object : objectArray) {
            shops.add(fromJSON(object.getAsJsonObject(), realm));
        }

        return shops;
    }

    public static Shop fromJSON(JsonObject object, Realm realm) throws JSONException {
        Shop shop = new Shop();

        // These keys are read without presence checks, so each must exist and be non-null in the
        // payload.
        shop.setId(object.get("id").getAsInt());
        shop.setDestinationID(object.get("destinationID").getAsInt());
        shop.setName(object.get("name").getAsString());
        shop.setAddress(object.get("address").getAsString());
        shop.setPhone(object.get("phone").getAsString());
        shop.setDescription(object.get("description").getAsString());
        shop.setTotalViewers(object.get("totalViewers").getAsInt());
        shop.setActive(object.get("isActive").getAsBoolean());
        shop.setCreated(DateUtils.fromUnixTime(object.get("created").getAsLong()));
        shop.setLastUpdated(DateUtils.fromUnixTime(object.get("lastUpdated").getAsLong()));
        if (!object.get("photo").isJsonNull()) {
            shop.setPhotoURL(object.get("photo").getAsString());
        }
        // A null coordinate leaves the field at 0.0, which looks the same as a real zero
        // coordinate.
        if (!object.get("lat").isJsonNull()) {
            shop.setLatitude(object.get("lat").getAsDouble());
        }
        if (!object.get("long").isJsonNull()) {
            shop.setLongitude(object.get("long").getAsDouble());
        }
        if (object.has("photos")) {
            // Gallery photos are keyed with the shop type code, and this call first resets every
            // shop-type photo before reading this shop's list.
            shop.setPhotos(Photo.fromJSONArray(realm, object.getAsJsonArray("photos"), Constant.INSTANCE.getSHOP_TYPE_CODE()));
        }

        // The photos in the list share primary keys with the ones just written, so this copy
        // updates them instead of adding duplicates.
        realm.copyToRealmOrUpdate(shop);

        return shop;
    }

    public static Shop get(int id) {
        return Realm.getDefaultInstance().where(Shop.class).equalTo("id", id).findFirst();
    }

}
