/*
 * Declares realmGet$/realmSet$ pairs for a follower log entry: id, User, creation date, active
 * flag and an integer type code.
 */
package io.realm;

import destination.id.android.models.User;

import java.util.Date;

public interface FollowerLogRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    User realmGet$user();
    void realmSet$user(User value);
    Date realmGet$created();
    void realmSet$created(Date value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
    int realmGet$type();
    void realmSet$type(int value);
}
