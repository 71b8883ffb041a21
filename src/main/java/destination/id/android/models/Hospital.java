/*
 * Maps server JSON for hospitals into Realm rows and reads one back by id. fromJSONArray marks
 * every stored Hospital inactive, then parses each array element through fromJSON, which sets the
 * scalar fields, hands the nested photo array to Photo with the hospital type code, and upserts
 * the object on its id. Entries missing from a refresh therefore remain stored with isActive
 * false. Both parsers write to the given Realm, so callers must hold an open write transaction on
 * it.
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

public class Hospital extends RealmObject{
    /**
     * Primary key that copyToRealmOrUpdate matches on, so re-parsing an id updates its row instead
     * of duplicating it.
     */
    @PrimaryKey
    private int id;
    private int destinationID;
    private String name;
    private String address;
    private String phone;
    private String description;
    private int totalViewers;
    private boolean isActive;
    /**
     * Stays null when the JSON "photo" value is null.
     */
    private String photoURL;
    /**
     * Stays 0.0 when the JSON "lat" (or "long", below) is null.
     */
    private double latitude;
    private double longitude;
    private Date created;
    private Date lastUpdated;
    /**
     * Stays null unless the JSON has a "photos" key.
     */
    private RealmList<Photo> photos;

    public int getId() {
        return id;
    }

    /**
     * Private, so only fromJSON sets the id.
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

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    /**
     * Returns the parsed hospitals in array order. An empty array returns an empty list after
     * every stored row has been deactivated. Duplicate ids each appear in the list, with the later
     * element winning in storage.
     */
    public static RealmList<Hospital> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {

        // Mark every stored entry inactive before the fresh list is applied
        RealmQuery<Hospital> q = realm.where(Hospital.class);
        RealmResults<Hospital> r = q.findAll();
        for (Hospital d : r) {
            // Deactivating first lets the parsed entries set isActive from their JSON; doing it
            // after parsing would leave even current entries false.
            d.setActive(false);
            realm.copyToRealmOrUpdate(d);
        }

        RealmList<Hospital> hospitals = new RealmList<>();

        for (JsonElement o : jsonArray) {
            Hospital hospital = Hospital.fromJSON(o.getAsJsonObject(), realm);
            hospitals.add(hospital);
        }
        return hospitals;
    }

    /**
     * json.get returns null for a missing key, so each required key from "id" to "lastUpdated"
     * must be present or the getAs call throws. "photo", "lat" and "long" must be present but may
     * hold JSON null.
     */
    public static Hospital fromJSON(JsonObject json, Realm realm) throws JSONException {
        Hospital d = new Hospital();
        d.setId(json.get("id").getAsInt());
        d.setDestinationID(json.get("destinationID").getAsInt());
        d.setName(json.get("name").getAsString());
        d.setAddress(json.get("address").getAsString());
        d.setPhone(json.get("phone").getAsString());
        d.setDescription(json.get("description").getAsString());
        d.setTotalViewers(json.get("totalViewers").getAsInt());
        d.setActive(json.get("isActive").getAsBoolean());
        // Timestamps arrive as longs and DateUtils.fromUnixTime turns them into Date values.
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
            // The hospital type code goes to the photo parser along with the array.
            d.setPhotos(Photo.fromJSONArray(realm, json.getAsJsonArray("photos"), Constant.INSTANCE.getHOSPITAL_TYPE_CODE()));
        }
        // The managed result of this call is not kept; the unmanaged object built above is
        // returned.
        realm.copyToRealmOrUpdate(d);
        return d;
    }

    public static Hospital get(int id) {
        // Uses the default Realm instance; findFirst gives null when no stored hospital has this
        // id.
        return Realm.getDefaultInstance().where(Hospital.class).equalTo("id", id).findFirst();
    }
}
