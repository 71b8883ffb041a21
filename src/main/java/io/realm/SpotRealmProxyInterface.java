package io.realm;

import destination.id.android.models.Photo;
import destination.id.android.models.Review;

import java.util.Date;

/**
 * Declares paired realmGet$ and realmSet$ accessors for a spot's fields, which are the shop's
 * fields plus a rating and a list of reviews.
 */
public interface SpotRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$name();
    /**
     * rating is an int, so a fractional score can't be stored here.
     */
    public int realmGet$rating();
    public int realmGet$destinationID();
    public boolean realmGet$isActive();
    public int realmGet$totalViewers();
    /**
     * created and lastUpdated are Dates and can hold null, unlike the primitive int, boolean and
     * double fields.
     */
    public Date realmGet$created();
    public Date realmGet$lastUpdated();
    public String realmGet$description();
    public double realmGet$latitude();
    public double realmGet$longitude();
    public String realmGet$address();
    public String realmGet$phone();
    public String realmGet$photoURL();
    /**
     * Photos and reviews are to-many links held as RealmLists, while destinationID above is only a
     * plain int.
     */
    public RealmList<Photo> realmGet$photos();
    public RealmList<Review> realmGet$reviews();
    public void realmSet$id(int value);
    public void realmSet$name(String value);
    public void realmSet$rating(int value);
    public void realmSet$destinationID(int value);
    public void realmSet$isActive(boolean value);
    public void realmSet$totalViewers(int value);
    public void realmSet$created(Date value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$description(String value);
    public void realmSet$latitude(double value);
    public void realmSet$longitude(double value);
    public void realmSet$address(String value);
    public void realmSet$phone(String value);
    public void realmSet$photoURL(String value);
    public void realmSet$photos(RealmList<Photo> value);
    public void realmSet$reviews(RealmList<Review> value);
}
