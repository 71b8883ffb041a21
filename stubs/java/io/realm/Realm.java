// Stand-in for Realm's Android library (own in-memory replacement).
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps every table in static lists for the whole process, shared by all callers, where Realm
 * stores rows in a file; init clears them. Like Realm, executeTransaction undoes table and field
 * changes when its body throws. On success, though, it tells watched results about changed rows
 * before returning, where Realm notifies on a later looper pass.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm instance = new Realm();
    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    static final List<WeakReference<RealmResults<?>>> watched = new ArrayList<>();
    private static Map<Class<?>, List<RealmObject>> tablesBefore;
    private static Map<RealmObject, Object[]> rowsBefore;

    public static void init(Context context) {
        tables.clear();
        watched.clear();
    }

    public static Realm getDefaultInstance() {
        return instance;
    }

    /** The rows live in memory for the whole run, so closing an instance has nothing to release. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    public void executeTransaction(Transaction transaction) {
        if (rowsBefore != null) throw new IllegalStateException("Already in a write transaction");
        tablesBefore = new HashMap<>();
        rowsBefore = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            tablesBefore.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) rowsBefore.put(o, state(o));
        }
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            tables.clear();
            tables.putAll(tablesBefore);
            rowsBefore.forEach(Realm::restore);
            rowsBefore = null;
            throw e;
        }
        Set<RealmObject> touched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<RealmObject> table : tables.values())
            for (RealmObject o : table)
                if (!Arrays.equals(rowsBefore.get(o), state(o))) touched.add(o);
        rowsBefore = null;
        watched.removeIf(r -> r.get() == null);
        for (WeakReference<RealmResults<?>> r : new ArrayList<>(watched)) {
            RealmResults<?> results = r.get();
            if (results != null) results.changed(touched);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store(object);
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E store(E object) {
        List<RealmObject> table = table(object.getClass());
        List<Field> fields = fields(object.getClass());
        E row = null;
        for (Field f : fields)
            if (f.isAnnotationPresent(PrimaryKey.class))
                for (RealmObject o : table)
                    if (Objects.equals(get(f, o), get(f, object))) row = (E) o;
        boolean fresh = row == null;
        try {
            if (fresh) row = (E) object.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Field f : fields) {
            Object value = get(f, object);
            if (value instanceof RealmObject) value = store((RealmObject) value);
            if (RealmList.class.isAssignableFrom(f.getType())) {
                List<Object> items = new ArrayList<>();
                if (value != null) for (Object item : (List<?>) value) items.add(store((RealmObject) item));
                RealmList<Object> list = (RealmList<Object>) get(f, row);
                value = list != null ? list : new RealmList<>();
                ((List<Object>) value).clear();
                ((List<Object>) value).addAll(items);
            }
            set(f, row, value);
        }
        if (fresh) table.add(row);
        return row;
    }

    static List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, k -> new ArrayList<>());
    }

    static Object value(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object == null) return null;
            Field field = null;
            for (Field f : fields(object.getClass())) if (f.getName().equals(name)) field = f;
            if (field == null) throw new IllegalArgumentException("No field " + name + " in " + object.getClass());
            object = get(field, object);
        }
        return object;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
        return fields;
    }

    // Field values of a row; each list field is followed by a copy of its items.
    private static Object[] state(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] state = new Object[fields.size() * 2];
        for (int i = 0; i < fields.size(); i++) {
            state[2 * i] = get(fields.get(i), row);
            if (state[2 * i] instanceof List) state[2 * i + 1] = new ArrayList<>((List<?>) state[2 * i]);
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static void restore(RealmObject row, Object[] state) {
        List<Field> fields = fields(row.getClass());
        for (int i = 0; i < fields.size(); i++) {
            set(fields.get(i), row, state[2 * i]);
            if (state[2 * i + 1] != null) {
                ((List<Object>) state[2 * i]).clear();
                ((List<Object>) state[2 * i]).addAll((List<?>) state[2 * i + 1]);
            }
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
