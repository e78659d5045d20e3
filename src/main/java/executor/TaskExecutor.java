package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The background thread that broadcast receivers hand their work to. */
public final class TaskExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }
}
