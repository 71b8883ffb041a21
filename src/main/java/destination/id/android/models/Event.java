/*
 * Holds an event tied to a destination, with contact details, coordinates, a viewer count and
 * photos, and loads it from Gson JSON into Realm. fromJSONArray first marks every stored Event
 * inactive and then runs fromJSON on each element. Unlike the sibling models, fromJSON takes the
 * active flag from the JSON isActive value, so an event present in the array can still end up
 * inactive. Each record is upserted by id, and get later reads one back from the default Realm.
 * Writes need an open write transaction held by the caller.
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
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

public class Event extends RealmObject {

    /**
     * Key that copyToRealmOrUpdate matches on; setId is private, so only fromJSON in this class
     * assigns it.
     */
    @PrimaryKey
    private int id;

    private int destinationID;
    private int totalViewers;
    private String name;
    private String address;
    private String phone;
    private String description;
    /**
     * Latitude and longitude stay 0.0 when the JSON lat or long is null, and that 0.0 is what gets
     * stored.
     */
    private double latitude;
    private double longitude;
    private Date created;
    private Date lastUpdated;
    /**
     * Single photo URL, kept apart from the photos list; it stays null when the JSON photo is
     * null.
     */
    private String photoURL;

    /**
     * Cleared for all stored events by fromJSONArray, then set for each parsed event from the JSON
     * isActive field.
     */
    private boolean isActive;

    private RealmList<Photo> photos;

    public Event() {

    }

    //region Getter

    public int getId() {
        return id;
    }

    public int getDestinationID() {
        return destinationID;
    }

    public int getTotalViewers() {
        return totalViewers;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public boolean isActive() {
        return isActive;
    }

    public RealmList<Photo> getPhotos() {
        return photos;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    //endregion

    //region Setter

    private void setId(int id) {
        this.id = id;
    }

    public void setDestinationID(int destinationID) {
        this.destinationID = destinationID;
    }

    public void setTotalViewers(int totalViewers) {
        this.totalViewers = totalViewers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setPhotos(RealmList<Photo> photos) {
        this.photos = photos;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    //endregion

    //region JSON Converter

    public static RealmList<Event> fromJSONArray(Realm realm, JsonArray jsonArray) throws JSONException {
        // Example: stored ids 5 and 6 with an array holding 6 marked isActive false and 7 marked
        // true leave 5 and 6 inactive and 7 active, and return [6, 7].
        RealmResults<Event> eventFound = realm.where(Event.class).findAll();
        // Deactivate stored events, it is up to the updater to activate them again
        for(Event e : eventFound) {
            e.setActive(false);
            realm.copyToRealmOrUpdate(e);
        }

        RealmList<Event> events = new RealmList<>();
        for(JsonElement jsonEvent : jsonArray) {
            events.add(fromJSON(jsonEvent.getAsJsonObject(), realm));
        }
        return events;
    }

    public static Event fromJSON(JsonObject jsonObj, Realm realm) throws JSONException {
        Event addEvent = new Event();

        addEvent.setId(jsonObj.get("id").getAsInt());
        addEvent.setDestinationID(jsonObj.get("destinationID").getAsInt());
        addEvent.setName(jsonObj.get("name").getAsString());
        addEvent.setAddress(jsonObj.get("address").getAsString());
        addEvent.setPhone(jsonObj.get("phone").getAsString());
        addEvent.setDescription(jsonObj.get("description").getAsString());
        addEvent.setTotalViewers(jsonObj.get("totalViewers").getAsInt());
        // Taken from the server rather than forced to true, so the deactivation in fromJSONArray
        // is reversed only for events the JSON marks active.
        addEvent.setActive(jsonObj.get("isActive").getAsBoolean());
        addEvent.setCreated(DateUtils.fromUnixTime(jsonObj.get("created").getAsLong()));
        addEvent.setLastUpdated(DateUtils.fromUnixTime(jsonObj.get("lastUpdated").getAsLong()));

        // photo, lat and long may be JSON null; a null leaves the field at its default, null or
        // 0.0, instead of failing in getAsString or getAsDouble.
        if (!jsonObj.get("photo").isJsonNull()) {
            addEvent.setPhotoURL(jsonObj.get("photo").getAsString());
        }
        if (!jsonObj.get("lat").isJsonNull()) {
            addEvent.setLatitude(jsonObj.get("lat").getAsDouble());
        }
        if (!jsonObj.get("long").isJsonNull()) {
            addEvent.setLongitude(jsonObj.get("long").getAsDouble());
        }
        if (jsonObj.has("photos")) {
            // The event type code from Constant is handed to Photo.fromJSONArray along with the
            // array; without a photos key the list stays unset.
            addEvent.setPhotos(Photo.fromJSONArray(realm, jsonObj.getAsJsonArray("photos"), Constant.INSTANCE.getEVENT_TYPE_CODE()));
        }

        realm.copyToRealmOrUpdate(addEvent);
        return addEvent;
    }

    //endregion

    //region Get Object

    public static Event get(int id) {
        return Realm.getDefaultInstance().where(Event.class).equalTo("id", id).findFirst();
    }

    //endregion
}
