package io.realm;

import destination.id.android.models.User;

import java.util.Date;

/**
 * Declares paired realmGet$ and realmSet$ accessors for a review's fields, including its rating,
 * text, creation time and like flag.
 */
public interface ReviewRealmProxyInterface {
    public String realmGet$id();
    public int realmGet$type();
    public int realmGet$rating();
    public String realmGet$review();
    public Date realmGet$created();
    /**
     * The author is a single link to one User object, not a list.
     */
    public User realmGet$user();
    public boolean realmGet$isLiked();
    public void realmSet$id(String value);
    public void realmSet$type(int value);
    public void realmSet$rating(int value);
    public void realmSet$review(String value);
    public void realmSet$created(Date value);
    public void realmSet$user(User value);
    public void realmSet$isLiked(boolean value);
}
