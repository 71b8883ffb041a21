package destination.id.android.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import destination.id.android.core.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONException;

/**
 * Local copy of a server notification, with optional links to an Ask, Moment or Blog that are
 * stored alongside it.
 */
public class Notification extends RealmObject {

    /**
     * Unique ID.
     */
    @PrimaryKey
    private int id;

    /**
     * Title of notification.
     */
    private String title;

    /**
     * Body of notification.
     */
    private String body;

    /**
     * Type of notification.
     */
    private int type;

    /**
     * Creation date of notification.
     */
    private Date created;

    /**
     * Check if notification data that still available in server.
     */
    private boolean isActive;

    /**
     * Ask that still associated with this notification.
     */
    private Ask ask;

    /**
     * Moment that still associated with this notification.
     */
    private Moment moment;

    /**
     * Blog that still associated with this notification.
     */
    private Blog blog;



    // Getters & Setters start here

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public Ask getAsk() {
        return ask;
    }

    public void setAsk(Ask ask) {
        this.ask = ask;
    }

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }

    public Moment getMoment() {
        return moment;
    }

    public void setMoment(Moment moment) {
        this.moment = moment;
    }

    // Getters & Setters end here



    /**
     * Parse JSONArray to RealmList Notification.
     * @param realm Realm instance.
     * @param jsonArray JSONArray that will be parsed.
     * @return RealmList of Notification.
     */
    public static RealmList<Notification> fromJSONArray(Realm realm, JsonArray jsonArray)
            throws JSONException
    {

        // Every call deactivates all stored notifications before parsing, so the response must be
        // the full list and anything it omits stays inactive. This needs an open write
        // transaction.
        RealmResults<Notification> oldData = realm.where(Notification.class).findAll();
        for (Notification data : oldData) {
            data.setActive(false);

            realm.copyToRealmOrUpdate(data);
        }

        RealmList<Notification> notifications = new RealmList<>();

        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Notification notification = fromJSON(jsonObject, realm);

            notifications.add(notification);
        }

        return notifications;
    }



    /**
     * Parse JSONObject to Notification.
     * @param realm Realm instance.
     * @param jsonObject JSONObject that will be parsed.
     * @return Notification object.
     */
    public static Notification fromJSON(JsonObject jsonObject, Realm realm) throws JSONException {
        Notification notification = new Notification();

        notification.setId(jsonObject.get("id").getAsInt());
        notification.setType(jsonObject.get("type").getAsInt());
        notification.setTitle(jsonObject.get("title").getAsString());
        notification.setBody(jsonObject.get("body").getAsString());
        // Parsed notifications are always marked active, which undoes the deactivation above for
        // them.
        notification.setActive(true);
        notification.setCreated(DateUtils.fromUnixTime(
                jsonObject.get("created").getAsLong())
        );

        // blog, ask and moment are each optional. When a key is present, it must hold a JSON
        // object, which is parsed and stored through that type's fromJSON.
        if (jsonObject.has("blog")) {
            notification.setBlog(
                    Blog.fromJSON(jsonObject.getAsJsonObject("blog"), realm)
            );
        }

        if (jsonObject.has("ask")) {
            notification.setAsk(
                    Ask.fromJSON(jsonObject.getAsJsonObject("ask"), realm)
            );
        }

        // Parsing the moment here marks it active and upserts it by id, overwriting any stored
        // moment with the same id.
        if (jsonObject.has("moment")) {
            notification.setMoment(
                    Moment.fromJSON(jsonObject.getAsJsonObject("moment"), realm)
            );
        }

        // Upserts by id. The standalone object is returned, not the managed copy.
        realm.copyToRealmOrUpdate(notification);

        return notification;
    }



    /**
     * Get one notification.
     * @param id Reference ID.
     * @return Notification object from database.
     */
    public static Notification get(int id) {
        // Returns null when no stored notification has this id.
        return Realm.getDefaultInstance().where(Notification.class)
                .equalTo("id", id)
                .findFirst();
    }

}
