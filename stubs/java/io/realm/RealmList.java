// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
