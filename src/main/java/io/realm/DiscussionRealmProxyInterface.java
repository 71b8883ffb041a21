/*
 * Declares realmGet$/realmSet$ pairs for a discussion. These cover its id, a User, a list of Chat
 * objects, the last message text and update date as separate fields, and an active flag.
 */
package io.realm;

import destination.id.android.models.Chat;
import destination.id.android.models.User;

import java.util.Date;

public interface DiscussionRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    User realmGet$user();
    void realmSet$user(User value);
    RealmList<Chat> realmGet$chats();
    void realmSet$chats(RealmList<Chat> value);
    String realmGet$lastMessage();
    void realmSet$lastMessage(String value);
    Date realmGet$lastUpdated();
    void realmSet$lastUpdated(Date value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
}
