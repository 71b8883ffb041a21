/*
 * Declares realmGet$/realmSet$ pairs for a chat message's id, a userID held as a plain int, text
 * value and creation date.
 */
package io.realm;

import java.util.Date;

public interface ChatRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    int realmGet$userID();
    void realmSet$userID(int value);
    String realmGet$value();
    void realmSet$value(String value);
    Date realmGet$created();
    void realmSet$created(Date value);
}
