/*
 * Declares realmGet$/realmSet$ accessor pairs for a destination's fields: id, name, description,
 * photo URL, lists of Review and Photo objects, creation date, integer rating, viewer count and
 * active flag.
 */
package io.realm;

import destination.id.android.models.Photo;
import destination.id.android.models.Review;

import java.util.Date;

public interface DestinationRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$description();
    void realmSet$description(String value);
    String realmGet$photoURL();
    void realmSet$photoURL(String value);
    RealmList<Review> realmGet$reviews();
    void realmSet$reviews(RealmList<Review> value);
    RealmList<Photo> realmGet$photos();
    void realmSet$photos(RealmList<Photo> value);
    Date realmGet$created();
    void realmSet$created(Date value);
    /**
     * rating is an int, so no fractional rating can be stored.
     */
    int realmGet$rating();
    void realmSet$rating(int value);
    int realmGet$totalViewers();
    void realmSet$totalViewers(int value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
}
