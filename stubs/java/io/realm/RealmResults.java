// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> type;
    private final Predicate<Object> filter;
    private final String field;
    private final Sort order;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> seen;

    RealmResults(Class<E> type, Predicate<Object> filter, String field, Sort order) {
        this.type = type;
        this.filter = filter;
        this.field = field;
        this.order = order;
    }

    // Read again on every access, so the results follow each write.
    private List<E> rows() {
        List<E> rows = new ArrayList<>();
        for (RealmObject o : Realm.table(type)) if (filter.test(o)) rows.add(type.cast(o));
        if (field != null) rows.sort((a, b) -> (order == Sort.DESCENDING ? -1 : 1)
                * RealmQuery.compare(Realm.value(a, field), Realm.value(b, field)));
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(type, filter, field, order);
    }

    /**
     * Realm throws an IllegalStateException when this runs outside a write transaction; this stub
     * deletes the rows without that check.
     */
    public void deleteAllFromRealm() {
        Realm.table(type).removeAll(rows());
    }

    /**
     * A null listener is accepted here, whereas Realm throws an IllegalArgumentException for it.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (seen == null) Realm.watched.add(new WeakReference<>(this));
        seen = rows();
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    // Called after a commit with the rows it added or changed.
    void changed(Set<RealmObject> touched) {
        if (listeners.isEmpty()) return;
        List<E> now = rows();
        boolean differs = !now.equals(seen) || now.stream().anyMatch(touched::contains);
        seen = now;
        if (differs) for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(listeners)) l.onChange(this);
    }
}
