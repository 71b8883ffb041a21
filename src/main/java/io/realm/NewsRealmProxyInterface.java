/*
 * Declares a realmGet$ and realmSet$ accessor pair for each stored field of a news item, so each
 * field is read and written through these methods.
 */
package io.realm;

import destination.id.android.models.Photo;

import java.util.Date;

public interface NewsRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$title();
    public String realmGet$content();
    public String realmGet$originalLink();
    public Date realmGet$originalCreated();
    public Date realmGet$created();
    public String realmGet$createdBy();
    public int realmGet$totalViewers();
    public boolean realmGet$isActive();
    /**
     * Photos are held as a RealmList of Photo objects, a to-many link to other stored objects
     * rather than a single value.
     */
    public RealmList<Photo> realmGet$photos();
    public void realmSet$id(int value);
    public void realmSet$title(String value);
    public void realmSet$content(String value);
    public void realmSet$originalLink(String value);
    public void realmSet$originalCreated(Date value);
    public void realmSet$created(Date value);
    public void realmSet$createdBy(String value);
    public void realmSet$totalViewers(int value);
    public void realmSet$isActive(boolean value);
    public void realmSet$photos(RealmList<Photo> value);
}
