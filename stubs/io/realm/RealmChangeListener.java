/* Part of the replacement for Realm here (see Realm.java). */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
