// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
