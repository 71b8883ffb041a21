/*
 * Declares realmGet$/realmSet$ accessor pairs for a food place. These cover its id, Review list,
 * integer rating, name, description, address, destination id, latitude and longitude as doubles,
 * created and lastUpdated dates, viewer count, active flag, phone, a single photo URL and a Photo
 * list.
 */
package io.realm;

import destination.id.android.models.Photo;
import destination.id.android.models.Review;

import java.util.Date;

public interface FoodRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    RealmList<Review> realmGet$reviews();
    void realmSet$reviews(RealmList<Review> value);
    int realmGet$rating();
    void realmSet$rating(int value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$description();
    void realmSet$description(String value);
    String realmGet$address();
    void realmSet$address(String value);
    /**
     * The destination is linked by id only, not by an object reference, so lookups must go through
     * that id.
     */
    int realmGet$destinationID();
    void realmSet$destinationID(int value);
    double realmGet$latitude();
    void realmSet$latitude(double value);
    double realmGet$longitude();
    void realmSet$longitude(double value);
    Date realmGet$created();
    void realmSet$created(Date value);
    Date realmGet$lastUpdated();
    void realmSet$lastUpdated(Date value);
    int realmGet$totalViewers();
    void realmSet$totalViewers(int value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
    String realmGet$phone();
    void realmSet$phone(String value);
    String realmGet$photoURL();
    void realmSet$photoURL(String value);
    RealmList<Photo> realmGet$photos();
    void realmSet$photos(RealmList<Photo> value);
}
