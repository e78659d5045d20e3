/*
 * Static holder for a shared cache map, a last-row-id marker that starts at -1, fixed limits of 5
 * retries and 80 percent, and a database-file delete helper.
 */
package app.storage;

import app.apm.ApmContext;

import java.io.File;
import java.util.HashMap;

public final class DatabaseUtils {
    public static final HashMap cache = new HashMap();
    public static long lastRowId = -1;
    public static CacheLimits limits = new CacheLimits() {
        @Override
        public final int getRetries() {
            return 5;
        }

        @Override
        public final int getPercent() {
            return 80;
        }
    };

    /**
     * Appends .db to the name; every exception is swallowed.
     */
    public static void deleteDatabase(String name) {
        try {
            File dbFile = ApmContext.app.getDatabasePath(name.concat(".db"));
            if (dbFile.exists()) {
                dbFile.delete();
            }
        } catch (Exception e) {
        }
    }

    public interface CacheLimits {
        int getRetries();

        int getPercent();
    }

}
