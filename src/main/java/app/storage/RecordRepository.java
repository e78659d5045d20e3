/*
 * Singleton lookup of one entry by id, using the registry's shared database and created on first
 * holder access.
 */
package app.storage;

import app.db.EntryDatabase;
import app.model.Entry;
import app.util.ConcatBuilder;

import java.util.List;

/*
 * Data access component: looks up records in the embedded database.
 */
public final class RecordRepository {
    public EntryDatabase database;
    public Entry current;

    /**
     * Locks on the shared database, queries by _id with a limit of one, and returns the first row,
     * or null when none match.
     */
    public final Entry findById(long id) {
        synchronized (database) {
            List<Entry> records = database.query(" _id = ?", new String[]{ String.valueOf(id) }, "_id DESC LIMIT 1", database);

            if (!ConcatBuilder.isEmpty(records)) {
                return records.get(0);
            }
        }

        return null;
    }

    public static final class RecordRepositoryHolder {
        public static final RecordRepository instance;

        static {
            instance = new RecordRepository();
            instance.database = ServiceRegistry.ServiceRegistryHolder.instance.database;
        }
    }
}
