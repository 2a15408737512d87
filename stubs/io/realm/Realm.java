/*
 * Stand-in for Realm, whose native core the JVM under Robolectric can't load: the stored objects
 * are kept in memory, one store per Realm.init, with just the calls that the app makes.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static Realm defaultInstance;

    private final List<RealmObject> objects = new ArrayList<>();

    public static void init(Context context) {
        defaultInstance = new Realm();
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        RealmResults<E> results = new RealmResults<>();
        for (RealmObject object : objects) {
            if (clazz.isInstance(object)) {
                results.add(clazz.cast(object));
            }
        }
        return new RealmQuery<>(results);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        objects.add(object);
        return object;
    }

    /**
     * Does nothing here; Realm closes the instance, after which its objects and results are
     * invalid.
     */
    public void close() {
    }
}
