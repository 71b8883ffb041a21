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
 * Local copy of a server news item, keyed by the server's id.
 */
public class News extends RealmObject {

    /**
     * Unique ID.
     */
    @PrimaryKey
    private int id;

    /**
     * Total viewer who has been viewed this news.
     */
    private int totalViewers;

    /**
     * Content of news.
     */
    private String content;

    /**
     * Title of news.
     */
    private String title;

    /**
     * Creation date.
     */
    private Date created;

    /**
     * Check if data that this object is still available in server.
     */
    private boolean isActive;

    /**
     * List of photos that associated with this news.
     */
    private RealmList<Photo> photos;

    /**
     * Original link of news.
     */
    private String originalLink;

    /**
     * Writer of the original news.
     */
    private String createdBy;

    /**
     * Creatation date of the original news.
     */
    private Date originalCreated;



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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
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

    public String getOriginalLink() {
        return originalLink;
    }

    public void setOriginalLink(String originalLink) {
        this.originalLink = originalLink;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getOriginalCreated() {
        return originalCreated;
    }

    public void setOriginalCreated(Date originalCreated) {
        this.originalCreated = originalCreated;
    }

    // Getters & Setters end here



    /**
     * Parse JSONArray to RealmList News.
     * @param realm Realm instance.
     * @param jsonArray JSONArray that will be parsed.
     * @param deactiveRest Make all previous data unavailable.
     * @return RealmList of News.
     */
    public static RealmList<News> fromJSONArray(Realm realm, JsonArray jsonArray,
                                                boolean deactiveRest) throws JSONException
    {

        // Clears the active flag on all stored news first. Each parsed item then takes its flag
        // from the server, so items missing from the response stay inactive. This needs an open
        // Realm write transaction.
        if (deactiveRest) {
            RealmResults<News> oldData = realm.where(News.class).findAll();

            for (News news : oldData) {
                news.setActive(false);

                realm.copyToRealmOrUpdate(news);
            }
        }

        RealmList<News> newsNews = new RealmList<>();

        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            News news = fromJSON(jsonObject, realm);

            newsNews.add(news);
        }

        return newsNews;
    }



    /**
     * Parse JSONObject to News.
     * @param realm Realm instance.
     * @param jsonObject JSONObject that will be parsed.
     * @return Associated News object.
     */
    public static News fromJSON(JsonObject jsonObject, Realm realm) throws JSONException {
        News news = new News();

        // Keys read with get() must be present, even when their value is JSON null. An absent key
        // makes the next call throw a NullPointerException.
        news.setId(jsonObject.get("id").getAsInt());
        news.setTotalViewers(jsonObject.get("totalViewers").getAsInt());
        news.setTitle(jsonObject.get("title").getAsString());
        news.setContent(jsonObject.get("content").getAsString());
        // Unlike Moment, the active flag comes from the server's isActive value, so a parsed item
        // can still be stored inactive.
        news.setActive(jsonObject.get("isActive").getAsBoolean());
        // created and originalCreated are both Unix timestamps passed to DateUtils.fromUnixTime.
        news.setCreated(DateUtils.fromUnixTime(jsonObject.get("created").getAsLong()));

        // These source fields are optional, and JSON null leaves them null.
        if (!jsonObject.get("originalCreated").isJsonNull()) {
            news.setOriginalCreated(
                    DateUtils.fromUnixTime(jsonObject.get("originalCreated").getAsLong())
            );
        }

        if (!jsonObject.get("createdBy").isJsonNull()) {
            news.setCreatedBy(jsonObject.get("createdBy").getAsString());
        }

        if (!jsonObject.get("originalLink").isJsonNull()) {
            news.setOriginalLink(jsonObject.get("originalLink").getAsString());
        }

        // Photos are stored with the news type code. Without a photos key, the list stays null on
        // this object.
        if (jsonObject.has("photos")) {
            JsonArray photosJsonArray = jsonObject.getAsJsonArray("photos");

            news.setPhotos(Photo.fromJSONArray(realm, photosJsonArray,
                    Constant.INSTANCE.getNEWS_TYPE_CODE()));
        }

        // Upserts by id, so a news item also reached through NewsFavorite is overwritten with the
        // newest data.
        realm.copyToRealmOrUpdate(news);

        return news;
    }



    /**
     * Get one news.
     * @param id Reference ID.
     * @return Associated News object.
     */
    public static News get(int id) {
        // Returns null when no stored news has this id.
        return Realm.getDefaultInstance().where(News.class)
                .equalTo("id", id)
                .findFirst();
    }

}
