/*
 * Declares realmGet$ and realmSet$ accessor pairs for an ask record's stored fields: its id, a
 * User, a list of Review objects, like, comment and viewer counts, question text, creation date,
 * active flag, and the id and name of a linked destination. Each pair reads or writes one field.
 */
package io.realm;

import destination.id.android.models.Review;
import destination.id.android.models.User;

import java.util.Date;

public interface AskRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);
    User realmGet$user();
    void realmSet$user(User value);
    RealmList<Review> realmGet$reviews();
    void realmSet$reviews(RealmList<Review> value);
    int realmGet$totalLiked();
    void realmSet$totalLiked(int value);
    int realmGet$totalComments();
    void realmSet$totalComments(int value);
    int realmGet$totalViewers();
    void realmSet$totalViewers(int value);
    String realmGet$question();
    void realmSet$question(String value);
    Date realmGet$created();
    void realmSet$created(Date value);
    boolean realmGet$isActive();
    void realmSet$isActive(boolean value);
    int realmGet$destinationID();
    void realmSet$destinationID(int value);
    String realmGet$destinationName();
    void realmSet$destinationName(String value);
}
