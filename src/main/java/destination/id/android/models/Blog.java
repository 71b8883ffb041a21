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
 * This class is a blog model
 */
public class Blog extends RealmObject {

    /**
     * Primary key that copyToRealmOrUpdate uses to match an existing blog. A repeated id in one
     * array keeps only the last values.
     */
    @PrimaryKey
    private int id;
    private int totalViewers;
    private int destinationID;
    private String photo;
    private String title;
    private String content;
    private RealmList<Review> reviews;
    private RealmList<Photo> photos;
    private boolean isActive;
    private User user;
    private Date created;
    private int totalReviews;
    private String destinationName;
    private String originalLink;
    private String createdBy;
    private Date originalCreated;

    /**
     * Get blog id
     * @return Integer
     */
    public int getId() {

        return id;

    }

    /**
     * Set blog id
     * @param id Integer
     */
    private void setId(int id) {

        this.id = id;

    }

    /**
     * Get destination id
     * @return Integer
     */
    public int getDestinationID() {

        return destinationID;

    }

    /**
     * Set destination id
     * @param destinationID Integer
     */
    public void setDestinationID(int destinationID) {

        this.destinationID = destinationID;

    }

    /**
     * Get total viewers
     * @return Integer
     */
    public int getTotalViewers() {

        return totalViewers;

    }

    /**
     * Set total viewers
     * @param totalViewers Integer
     */
    public void setTotalViewers(int totalViewers) {

        this.totalViewers = totalViewers;

    }

    /**
     * Get content
     * @return String
     */
    public String getContent() {

        return content;

    }

    /**
     * Set content
     * @param content String
     */
    public void setContent(String content) {

        this.content = content;

    }

    /**
     * Get title
     * @return String
     */
    public String getTitle() {

        return title;

    }

    /**
     * Set title
     * @param title String
     */
    public void setTitle(String title) {

        this.title = title;

    }

    /**
     * Get timestamp of blog was created
     * @return Date
     */
    public Date getCreated() {

        return created;

    }

    /**
     * Set timestamp of create
     * @param created Date
     */
    public void setCreated(Date created) {

        this.created = created;

    }

    /**
     * Get reviews
     * @return RealmList<Review>
     */
    public RealmList<Review> getReviews() {

        return reviews;

    }

    /**
     * Set reviews
     * @param reviews RealmList<Review>
     */
    public void setReviews(RealmList<Review> reviews) {

        this.reviews = reviews;

    }

    /**
     * Return blog is active or not
     * @return Boolean
     */
    public boolean isActive() {

        return isActive;

    }

    /**
     * Set is active true or false
     * @param active Boolean
     */
    public void setActive(boolean active) {

        isActive = active;

    }

    /**
     * Get blog user
     * @return User
     */
    public User getUser() {

        return user;

    }

    /**
     * Set blog user
     * @param user User
     */
    public void setUser(User user) {

        this.user = user;

    }

    /**
     * Get photo array
     * @return RealmList<Photo>
     */
    public RealmList<Photo> getPhotos() {

        return photos;

    }

    /**
     * Set blog photos
     * @param photos RealmList<Photo>
     */
    public void setPhotos(RealmList<Photo> photos) {

        this.photos = photos;

    }

    /**
     * Return total review in blog
     * @return Integer
     */
    public int getTotalReviews() {

        return totalReviews;

    }

    /**
     * Set total review in blog
     * @param totalReviews Integer
     */
    public void setTotalReviews(int totalReviews) {

        this.totalReviews = totalReviews;

    }

    /**
     * Return original link of blog
     * @return String
     */
    public String getOriginalLink() {

        return originalLink;

    }

    /**
     * set original link of blog
     * @param originalLink String
     */
    public void setOriginalLink(String originalLink) {

        this.originalLink = originalLink;

    }

    /**
     * Return who created this blog
     * @return String
     */
    public String getCreatedBy() {

        return createdBy;

    }

    /**
     * Set author
     * @param createdBy String
     */
    public void setCreatedBy(String createdBy) {

        this.createdBy = createdBy;

    }

    /**
     * Return timestamp of original post
     * @return Date
     */
    public Date getOriginalCreated() {

        return originalCreated;

    }

    /**
     * Set original created
     * @param originalCreated Date
     */
    public void setOriginalCreated(Date originalCreated) {

        this.originalCreated = originalCreated;

    }

    /**
     * Get destination name
     * @return String
     */
    public String getDestinationName() {
        return destinationName;
    }

    /**
     * Set destination name
     * @param destinationName String
     */
    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * Return photo
     * @return String
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * Set photo
     * @param photo String
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Parse json array to RealmList of blog model
     * @param realm Realm
     * @param array JsonArray
     * @return RealmList<Blog>
     * @throws JSONException
     */
    public static RealmList<Blog> fromJSONArray(Realm realm,
                                                JsonArray array,
                                                boolean deactivatePreviousBlog) throws JSONException {

        // When set, every stored blog is marked inactive first, so blogs absent from the array
        // stay inactive. Incoming ones keep their own isActive. Needs a Realm write transaction.
        if(deactivatePreviousBlog) {

            RealmResults<Blog> oldBlogs = realm.where(Blog.class).findAll();

            for (Blog item : oldBlogs) {

                item.setActive(false);
                realm.copyToRealmOrUpdate(item);

            }

        }

        RealmList<Blog> data = new RealmList<>();

        // Each element must be a JSON object. Each blog is written as soon as it is parsed, so a
        // throw part way through leaves earlier blogs written in the open transaction.
        for(JsonElement item : array) {

            data.add(Blog.fromJSON(item.getAsJsonObject(), realm));

        }

        return data;

    }

    /**
     * Method to extract json object to Blog object
     *
     * @param json JsonObject
     * @return Blog
     * @throws JSONException
     */
    public static Blog fromJSON(JsonObject json, Realm realm) throws JSONException {

        Blog data = new Blog();
        data.setId(json.get("id").getAsInt());
        // Unlike in Ask, a null destinationID is not mapped to 0 and throws instead. The same goes
        // for any missing or null key in this block.
        data.setDestinationID(json.get("destinationID").getAsInt());
        data.setDestinationName(json.get("destinationName").getAsString());
        data.setTotalViewers(json.get("totalViewers").getAsInt());
        data.setTotalReviews(json.get("totalReviews").getAsInt());
        data.setTitle(json.get("title").getAsString());
        data.setContent(json.get("content").getAsString());
        data.setActive(json.get("isActive").getAsBoolean());
        data.setCreated(DateUtils.fromUnixTime(json.get("created").getAsLong()));
        // The user is stored through its own model before the blog is written.
        data.setUser(User.fromJSON(json.getAsJsonObject("user"), realm));

        // The next four keys must be present but may be JSON null. In that case the field is left
        // null.
        if(!json.get("photo").isJsonNull())
            data.setPhoto(json.get("photo").getAsString());

        // Converted with the same unix time helper as created.
        if(!json.get("originalCreated").isJsonNull())
            data.setOriginalCreated(DateUtils.fromUnixTime(json.get("originalCreated").getAsLong()));

        if(!json.get("createdBy").isJsonNull())
            data.setCreatedBy(json.get("createdBy").getAsString());

        if(!json.get("originalLink").isJsonNull())
            data.setOriginalLink(json.get("originalLink").getAsString());

        // Reviews and photos are parsed only when their keys exist, and both are passed the blog
        // type code.
        if(json.has("reviews"))
            data.setReviews(Review.fromJSONArray(realm,
                    json.getAsJsonArray("reviews"),
                    Constant.INSTANCE.getBLOG_TYPE_CODE()));

        if(json.has("photos"))
            data.setPhotos(Photo.fromJSONArray(
                    realm,
                    json.getAsJsonArray("photos"),
                    Constant.INSTANCE.getBLOG_TYPE_CODE()
            ));

        // Inserts or overwrites by id. The returned Blog is the unmanaged instance built here, not
        // the stored copy.
        realm.copyToRealmOrUpdate(data);

        return data;

    }

    public static Blog get(int id) {

        // Looks up in the default Realm and returns null when no blog has this id.
        return Realm.getDefaultInstance()
                .where(Blog.class)
                .equalTo("id", id)
                .findFirst();
    }

}
