/*
 * Declares realmGet$/realmSet$ accessor pairs for a blog record's fields. These are its id, a
 * User, a single photo string plus a list of Photo objects, a Review list, title, content, an
 * original link and date, its own created date, the linked destination's id and name, viewer and
 * review counts, a creator string and an active flag.
 */
package io.realm;

import destination.id.android.models.Photo;
import destination.id.android.models.Review;
import destination.id.android.models.User;

import java.util.Date;

public interface BlogRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    User realmGet$user();
    void realmSet$user(User value);
    String realmGet$photo();
    void realmSet$photo(String value);
    RealmList<Photo> realmGet$photos();
    void realmSet$photos(RealmList<Photo> value);
    RealmList<Review> realmGet$reviews();
    void realmSet$reviews(RealmList<Review> value);
    String realmGet$title();
    void realmSet$title(String value);
    String realmGet$content();
    void realmSet$content(String value);
    /**
     * originalLink and originalCreated are kept apart from created, so the two dates are distinct
     * fields.
     */
    String realmGet$originalLink();
    void realmSet$originalLink(String value);
    Date realmGet$originalCreated();
    void realmSet$originalCreated(Date value);
    Date realmGet$created();
    void realmSet$created(Date value);
    int realmGet$destinationID();
    void realmSet$destinationID(int value);
    String realmGet$destinationName();
    void realmSet$destinationName(String value);
    int realmGet$totalViewers();
    void realmSet$totalViewers(int value);
    String realmGet$createdBy();
    void realmSet$createdBy(String value);
    int realmGet$totalReviews();
    void realmSet$totalReviews(int value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
}
