/*
 * Contract for a keyed entry whose timestamp can be read and updated.
 */
package app.storage;

public interface Record {

    String getKey();

    long getTimestamp();

    void setTimestamp(long timestamp);
}
