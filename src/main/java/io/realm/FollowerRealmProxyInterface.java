/*
 * Declares realmGet$/realmSet$ pairs for a follower entry: id, User, creation date, active flag
 * and the isFollback boolean.
 */
package io.realm;

import destination.id.android.models.User;

import java.util.Date;

public interface FollowerRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    User realmGet$user();
    void realmSet$user(User value);
    Date realmGet$created();
    void realmSet$created(Date value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
    boolean realmGet$isFollback();
    void realmSet$isFollback(boolean value);
}
