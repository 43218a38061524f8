/* Part of the replacement for Realm here (see Realm.java): the base of stored classes. */
package io.realm;

public abstract class RealmObject {
}
