// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.table(getClass()).remove(this);
    }
}
