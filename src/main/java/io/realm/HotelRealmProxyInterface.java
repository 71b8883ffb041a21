/*
 * Declares realmGet$/realmSet$ accessor pairs for a hotel, with the same fields as the hospital
 * interface. These are id, name, description, address, destination id, coordinates, created and
 * lastUpdated dates, viewer count, active flag, phone, photo URL and a Photo list.
 */
package io.realm;

import destination.id.android.models.Photo;

import java.util.Date;

public interface HotelRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$description();
    void realmSet$description(String value);
    String realmGet$address();
    void realmSet$address(String value);
    /**
     * The destination is held as an int id rather than as a linked object.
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
