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
 * A favorited news item. Each favorite also stores its News through News.fromJSON.
 */
public class NewsFavorite extends RealmObject {

    /**
     * Unique ID.
     */
    @PrimaryKey
    private int id;

    /**
     * News that related to this object.
     */
    private News news;

    /**
     * Date of creation.
     */
    private Date created;

    /**
     * Check if data that this object is still available in server.
     */
    private Boolean isActive;



    // Getters & Setters start here

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public News getNews() {
        return news;
    }

    public void setNews(News news) {
        this.news = news;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Boolean getActive() {
        return isActive;
    }

    /**
     * isActive is a Boolean, so getActive returns null for a favorite that was never marked active
     * or inactive.
     */
    public void setActive(Boolean active) {
        isActive = active;
    }

    // Getters & Setters end here



    /**
     * Parse JSONArray to RealmList NewsFavorite.
     * @param realm Realm instance.
     * @param jsonArray JSONArray that will be parsed.
     * @return RealmList of NewsFavorite.
     */
    public static RealmList<NewsFavorite> fromJSONArray(Realm realm, JsonArray jsonArray)
            throws JSONException
    {

        // Always deactivates every stored favorite first, so the response is taken as the full
        // favorite list and anything it omits stays inactive. This needs an open write
        // transaction.
        RealmResults<NewsFavorite> oldData = realm.where(NewsFavorite.class).findAll();
        for (NewsFavorite data : oldData) {
            data.setActive(false);

            realm.copyToRealmOrUpdate(data);
        }
        RealmList<NewsFavorite> newsFavorites = new RealmList<>();

        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            NewsFavorite newsFavorite = fromJSON(jsonObject, realm);

            newsFavorites.add(newsFavorite);
        }

        return newsFavorites;
    }



    /**
     * Parse JSONObject to NewsFavorite.
     * @param realm Realm instance.
     * @param jsonObject JSONObject that will be parsed.
     * @return Favorite object.
     */
    public static NewsFavorite fromJSON(JsonObject jsonObject, Realm realm) throws JSONException
    {

        NewsFavorite newsFavorite = new NewsFavorite();

        newsFavorite.setId(jsonObject.get("id").getAsInt());
        // The news key must hold a JSON object.
        newsFavorite.setNews(
                News.fromJSON(jsonObject.getAsJsonObject("news"), realm)
        );
        newsFavorite.setCreated(DateUtils.fromUnixTime(jsonObject.get("created").getAsLong()));
        // Favorites in a response are always active, while the nested News keeps its own server
        // flag.
        newsFavorite.setActive(true);

        realm.copyToRealmOrUpdate(newsFavorite);

        return newsFavorite;
    }



    /**
     * Get one news favorite.
     * @param id Reference ID.
     * @return NewsFavorite object from database.
     */
    public static NewsFavorite get(int id) {
        return Realm.getDefaultInstance().where(NewsFavorite.class)
                .equalTo("id", id)
                .findFirst();
    }

}
