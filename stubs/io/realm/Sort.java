/* Part of the replacement for Realm here (see Realm.java). */
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
