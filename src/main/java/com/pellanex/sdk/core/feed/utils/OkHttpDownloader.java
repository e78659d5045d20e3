/*
 * Runs feed downloads on one worker thread: download and downloadUrgent wrap each request in a
 * Task, and the executor's priority queue orders waiting tasks by priority, then by a global
 * sequence number. Each Task streams the body into a .part file, swaps it into place and reports
 * start, progress and outcome to its listener on the worker thread. The instance and its base
 * directory are fixed by the first getInstance call.
 */
package com.pellanex.sdk.core.feed.utils;

import android.content.Context;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files for the feed: one at a time, urgent downloads ahead of normal ones, each into
 * a file named by an absolute path or by a name under the download directory.
 */
public final class OkHttpDownloader {
    private static final String TAG = "OkHttpDownloader";
    private static final int PRIORITY_NORMAL = 0;
    private static final int PRIORITY_URGENT = 1;
    private static volatile OkHttpDownloader sInstance;
    /**
     * Static, so sequence numbers rise across all tasks; compareRunnables uses them to keep
     * first-come order within a priority.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final String baseDir;
    /**
     * One thread at most, so downloads never run in parallel; the priority queue only reorders
     * tasks still waiting, never one already running.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(11, new RunnableComparator()));

    public interface DownloadListener {
        void onStart(String fileName, File targetFile);

        void onProgress(String fileName, long downloaded, long total);

        void onSuccess(String fileName, File targetFile);

        void onFailure(String fileName, File targetFile, Throwable error);

        void onCancel(String fileName, File targetFile);
    }

    private OkHttpDownloader(Context context, String baseDir) {
        if (baseDir == null) {
            File root = context != null ? context.getExternalFilesDir(null) : null;
            if (root == null && context != null) root = context.getFilesDir();
            // Prefers external app storage, then internal storage, and falls back to a path
            // relative to the working directory when there is no context.
            baseDir = (root != null ? root.getAbsolutePath() : ".") + "/starburstsdk/download";
        }
        this.baseDir = baseDir;
        new File(baseDir).mkdirs();
        // Lets the single worker thread end after 30 seconds idle; the next execute starts a new
        // one.
        executor.allowCoreThreadTimeOut(true);
    }

    /** The downloader, created on first use with baseDir (null: the app's own download directory). */
    public static OkHttpDownloader getInstance(Context context, String baseDir) {
        if (sInstance == null) {
            synchronized (OkHttpDownloader.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpDownloader(context, baseDir);
                }
            }
        }
        return sInstance;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void download(String url, String target, DownloadListener listener) {
        executor.execute(new Task(PRIORITY_NORMAL, url, target, listener));
    }

    public void downloadUrgent(String url, String target, DownloadListener listener) {
        executor.execute(new Task(PRIORITY_URGENT, url, target, listener));
    }

    /** Urgent tasks first, then in the order they were queued. */
    public static int compareRunnables(Runnable a, Runnable b) {
        // Anything that is not a Task compares equal, leaving its place to the queue.
        if (!(a instanceof Task) || !(b instanceof Task)) return 0;
        Task first = (Task) a;
        Task second = (Task) b;
        // The higher priority sorts first, so an urgent task with sequence 9 runs before a normal
        // one with sequence 5.
        if (first.priority != second.priority) return Integer.compare(second.priority, first.priority);
        // Within one priority, the lower sequence comes first: normal tasks 3 and 4 run as 3, then
        // 4.
        return Long.compare(first.sequence, second.sequence);
    }

    private final class Task implements Runnable {
        final int priority;
        final long sequence = SEQUENCE.incrementAndGet();
        final String url;
        final File target;
        final String fileName;
        final DownloadListener listener;

        Task(int priority, String url, String target, DownloadListener listener) {
            this.priority = priority;
            this.url = url;
            // A relative target like a/b.jpg resolves to baseDir/a/b.jpg, and fileName becomes
            // b.jpg.
            this.target = new File(target).isAbsolute() ? new File(target) : new File(baseDir, target);
            this.fileName = this.target.getName();
            this.listener = listener;
        }

        @Override
        public void run() {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            File part = new File(target.getPath() + ".part");
            // onStart fires before the request is made, so a listener sees it even for downloads
            // that fail at once.
            if (listener != null) listener.onStart(fileName, target);
            Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // Thrown into the catch below, so a bad status is reported through onFailure
                    // like any other error.
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                // contentLength is -1 when the server gives no length, and onProgress passes that
                // total through unchanged.
                long total = body.contentLength();
                long done = 0;
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (listener != null) listener.onProgress(fileName, done, total);
                    }
                }
                // && binds tighter than ||: it fails if an existing target cannot be deleted or if
                // the rename fails; writing to .part first means the target never holds a
                // half-written download from this task.
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("Cannot move download into " + target);
                }
                if (listener != null) listener.onSuccess(fileName, target);
            } catch (Exception e) {
                // Any exception, including one thrown by a listener callback, removes the partial
                // file.
                part.delete();
                LogUtils.warn(TAG, "download failed: " + url, e);
                // A canceled call reports onCancel instead of onFailure; both are skipped when
                // there is no listener.
                if (call.isCanceled()) {
                    if (listener != null) listener.onCancel(fileName, target);
                } else if (listener != null) {
                    listener.onFailure(fileName, target, e);
                }
            }
        }
    }
}
