/*
 * Replacement for Realm here: Realm's database core is native code built only for Android devices.
 * One store shared by every thread, kept as JSON in a file under the app's files folder, with live
 * results and change listeners called on their own looper. Only what the app calls.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();
    private static File directory;
    private static RealmConfiguration configuration;
    /** Stored objects by class, in the order stored. */
    private static Map<Class<?>, List<Object>> store = new LinkedHashMap<>();
    /** Counts committed changes, so that results know when to read the store again. */
    static volatile long version;
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Set<Class<?>> changed = new HashSet<>();

    private boolean closed;

    private static class Listener {
        final RealmResults<?> results;
        final RealmChangeListener<Object> listener;
        final Handler handler;

        Listener(RealmResults<?> results, RealmChangeListener<Object> listener, Handler handler) {
            this.results = results;
            this.listener = listener;
            this.handler = handler;
        }
    }

    private Realm() {
    }

    public static void init(Context context) {
        directory = context.getFilesDir();
    }

    /** Reads the store from its file; a file of another schema version is dropped when allowed. */
    public static void setDefaultConfiguration(RealmConfiguration config) {
        // Unlike Realm, which only records the configuration, this also reads the whole file now,
        // drops every registered listener and throws away objects loaded earlier.
        synchronized (LOCK) {
            configuration = config;
            store = new LinkedHashMap<>();
            listeners.clear();
            version++;
            File file = file();
            if (!file.exists())
                return;
            try {
                JsonObject saved = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
                if (saved.get("schemaVersion").getAsLong() != config.schemaVersion) {
                    if (!config.deleteRealmIfMigrationNeeded)
                        throw new IllegalStateException("Migration is required: schema version " + saved.get("schemaVersion"));
                    Files.delete(file.toPath());
                    return;
                }
                for (Map.Entry<String, JsonElement> entry : saved.getAsJsonObject("objects").entrySet()) {
                    Class<?> type = Class.forName(entry.getKey());
                    List<Object> objects = new ArrayList<>();
                    for (JsonElement element : entry.getValue().getAsJsonArray())
                        objects.add(GSON.fromJson(element, type));
                    store.put(type, objects);
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public static Realm getDefaultInstance() {
        // Realm.init alone is not enough here, unlike Realm, where init sets a default
        // configuration; also, every call makes a new instance, where Realm reuses one per thread.
        if (configuration == null)
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction on the store; one that throws leaves the store as it was. */
    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            Map<Class<?>, List<Object>> before = new LinkedHashMap<>();
            store.forEach((type, objects) -> before.put(type, new ArrayList<>(objects)));
            changed.clear();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                store = before;
                changed.clear();
                version++;
                throw e;
            }
            if (changed.isEmpty())
                return;
            save();
            for (Listener listener : listeners)
                if (changed.contains(listener.results.type))
                    post(listener);
            changed.clear();
        }
    }

    /** Keeps a copy of the object, in place of the stored one with the same @PrimaryKey value. */
    public void insertOrUpdate(RealmObject object) {
        // No write transaction is required, unlike Realm, which throws outside one; a change made
        // outside a transaction is neither saved to the file nor reported to listeners.
        synchronized (LOCK) {
            List<Object> objects = store.computeIfAbsent(object.getClass(), type -> new ArrayList<>());
            Object copy = copy(object);
            Field key = primaryKey(object.getClass());
            for (int i = 0; key != null && i < objects.size(); i++) {
                if (Objects.equals(value(key, objects.get(i)), value(key, object))) {
                    objects.set(i, copy);
                    changed(object.getClass());
                    return;
                }
            }
            objects.add(copy);
            changed(object.getClass());
        }
    }

    /** Copies of the objects, detached from the store, that stay readable once this instance is closed. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects)
            copies.add(copy(object));
        return copies;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJson(object), object.getClass());
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            closed = true;
            listeners.removeIf(listener -> listener.results.realm == this);
        }
    }

    boolean isClosed() {
        return closed;
    }

    static List<Object> objects(Class<?> type) {
        synchronized (LOCK) {
            return new ArrayList<>(store.getOrDefault(type, new ArrayList<>()));
        }
    }

    static void delete(Class<?> type, List<?> objects) {
        synchronized (LOCK) {
            List<Object> stored = store.get(type);
            if (stored != null && stored.removeIf(objects::contains))
                changed(type);
        }
    }

    /** Marks the class changed in the transaction under way, and the results of it as out of date. */
    private static void changed(Class<?> type) {
        changed.add(type);
        version++;
    }

    /** Registers the listener on the caller's looper; a first load, when asked for, comes there too. */
    @SuppressWarnings("unchecked")
    static void addListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        synchronized (LOCK) {
            listeners.add(new Listener(results, (RealmChangeListener<Object>) listener, new Handler(Looper.myLooper())));
        }
    }

    static void firstLoad(RealmResults<?> results) {
        new Handler(Looper.myLooper()).post(() -> {
            synchronized (LOCK) {
                for (Listener listener : new ArrayList<>(listeners))
                    if (listener.results == results)
                        post(listener);
            }
        });
    }

    private static void post(Listener listener) {
        listener.handler.post(() -> {
            if (listener.results.isValid())
                listener.listener.onChange(listener.results);
        });
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + type.getName());
        }
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static File file() {
        return new File(directory, "default.realm");
    }

    private static void save() {
        JsonObject objects = new JsonObject();
        store.forEach((type, list) -> {
            JsonArray array = new JsonArray();
            for (Object object : list)
                array.add(GSON.toJsonTree(object));
            objects.add(type.getName(), array);
        });
        JsonObject saved = new JsonObject();
        saved.addProperty("schemaVersion", configuration.schemaVersion);
        saved.add("objects", objects);
        try {
            Files.write(file().toPath(), GSON.toJson(saved).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file(), e);
        }
    }
}
