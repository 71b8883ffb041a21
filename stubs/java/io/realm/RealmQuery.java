// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Tests each row's fields by reflection in memory. Case.INSENSITIVE lower-cases any character with
 * String.toLowerCase, where Realm's case-insensitive matching covers only Latin-1 letters.
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> type;
    // Each group is an or() of terms, each term an and of conditions.
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    RealmQuery(Class<E> type) {
        this.type = type;
        beginGroup();
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new ArrayList<>());
        return or();
    }

    public RealmQuery<E> endGroup() {
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(o -> compare(Realm.value(o, field), value) == 0);
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return add(o -> compare(Realm.value(o, field), value) != 0);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(o -> {
            String text = (String) Realm.value(o, field);
            if (text == null) return false;
            return casing == Case.INSENSITIVE ? text.toLowerCase().contains(value.toLowerCase()) : text.contains(value);
        });
    }

    public RealmResults<E> findAll() {
        return findAllSorted(null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return new RealmResults<>(type, matcher(groups.getLast()), field, order);
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> terms = new ArrayList<>();
        for (List<Predicate<Object>> term : group) terms.add(new ArrayList<>(term));
        return o -> terms.stream().anyMatch(term -> term.stream().allMatch(c -> c.test(o)));
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }
}
