package io.realm;

import destination.id.android.models.Photo;

import java.util.Date;

/**
 * Declares paired realmGet$ and realmSet$ accessors for a shop's fields: descriptive text, contact
 * details, a map position, a view counter and timestamps.
 */
public interface ShopRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$name();
    public String realmGet$description();
    /**
     * Latitude and longitude are primitive doubles, so a position can't be marked absent with
     * null, unlike the String and Date fields.
     */
    public double realmGet$latitude();
    public double realmGet$longitude();
    public String realmGet$address();
    public String realmGet$phone();
    public String realmGet$photoURL();
    public int realmGet$totalViewers();
    /**
     * destinationID is stored as a plain int rather than as a link to another object, unlike
     * photos below.
     */
    public int realmGet$destinationID();
    public boolean realmGet$isActive();
    public Date realmGet$created();
    public Date realmGet$lastUpdated();
    public RealmList<Photo> realmGet$photos();
    public void realmSet$id(int value);
    public void realmSet$name(String value);
    public void realmSet$description(String value);
    public void realmSet$latitude(double value);
    public void realmSet$longitude(double value);
    public void realmSet$address(String value);
    public void realmSet$phone(String value);
    public void realmSet$photoURL(String value);
    public void realmSet$totalViewers(int value);
    public void realmSet$destinationID(int value);
    public void realmSet$isActive(boolean value);
    public void realmSet$created(Date value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$photos(RealmList<Photo> value);
}
