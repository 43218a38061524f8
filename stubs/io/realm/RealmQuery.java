/* Part of the replacement for Realm here (see Realm.java): a query over one class, maybe sorted. */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> type;
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Realm.field(type, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, type, sortField, sortOrder);
    }

    /** The first load reaches the listeners on their looper after this returns. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        Realm.firstLoad(results);
        return results;
    }
}
