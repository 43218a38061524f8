/* Part of the replacement for Realm here (see Realm.java): live results, read again after each commit. */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    final Realm realm;
    final Class<?> type;
    private final Field sortField;
    private final Sort sortOrder;
    private List<Object> objects;
    private long version = -1;

    RealmResults(Realm realm, Class<?> type, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.type = type;
        this.sortField = sortField == null ? null : Realm.field(type, sortField);
        this.sortOrder = sortOrder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Object> objects() {
        if (version != Realm.version) {
            version = Realm.version;
            objects = Realm.objects(type);
            if (sortField != null) {
                Comparator<Object> order = Comparator.comparing(object -> (Comparable) Realm.value(sortField, object),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                objects.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
        }
        return objects;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) objects().get(index);
    }

    @Override
    public int size() {
        return objects().size();
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.addListener(this, listener);
    }

    /**
     * Deletes outside a transaction too, unlike Realm, which throws there; such a delete is
     * neither saved nor reported to listeners.
     */
    public boolean deleteAllFromRealm() {
        List<Object> deleted = objects();
        Realm.delete(type, deleted);
        return !deleted.isEmpty();
    }
}
