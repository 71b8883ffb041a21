// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
