/*
 * Lazily created singleton that owns the shared entry database and two stores, keeping the stores
 * both in insertion order and keyed by the entry class each one serves. RecordRepository's holder
 * reads this database, so the registry is built first.
 */
package app.storage;

import app.db.EntryDatabase;
import app.model.PrimaryEntry;
import app.model.SecondaryEntry;
import app.store.PrimaryStore;
import app.store.SecondaryStore;

import java.util.HashMap;
import java.util.LinkedList;

public final class ServiceRegistry {
    public EntryDatabase database;
    public LinkedList components;
    public HashMap byType;
    public PrimaryStore primary;
    public SecondaryStore secondary;

    /**
     * Class initialization runs once on first access, so one instance is created without explicit
     * locking.
     */
    public static final class ServiceRegistryHolder {
        public static final ServiceRegistry instance;

        static {
            instance = new ServiceRegistry();
            instance.components = new LinkedList();
            instance.byType = new HashMap();
            instance.database = new EntryDatabase();

            // Primary store
            instance.primary = new PrimaryStore();
            instance.components.add(instance.primary);
            instance.byType.put(PrimaryEntry.class, instance.primary);

            // Secondary store
            instance.secondary = new SecondaryStore();
            instance.components.add(instance.secondary);
            instance.byType.put(SecondaryEntry.class, instance.secondary);
        }
    }
}
