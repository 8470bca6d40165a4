/*
 * Holds query results as CacheEntry objects keyed by query text, with a second map of store times
 * that get checks against the expiry time; every method that touches the maps is synchronized.
 */
package unity.cache;

import java.util.HashMap;

/**
 * The driver-wide query cache: entries by query text, each valid for the expiry time after it was
 * stored.
 */
public class Cache {

    private final HashMap<String, CacheEntry> entries;
    private final HashMap<String, Long> storedAt;
    private int expiryTime;

    /**
     * Creates a cache sized for the given number of entries, whose entries expire after
     * expiryTime milliseconds.
     */
    public Cache(int size, int expiryTime) {
        // size is only the initial capacity of both maps, not a limit on the number of entries.
        entries = new HashMap<String, CacheEntry>(size);
        storedAt = new HashMap<String, Long>(size);
        this.expiryTime = expiryTime;
    }

    /** Sets how long entries stay valid, in milliseconds. */
    public synchronized void setExpiryTime(int expiryTime) {
        this.expiryTime = expiryTime;
    }

    /** Removes all entries. */
    public synchronized void clear() {
        entries.clear();
        storedAt.clear();
    }

    /**
     * Returns the entry of the query, or null if there is none or it has expired.
     */
    public synchronized CacheEntry get(String query) {
        Long time = storedAt.get(query);
        // An entry stays valid while its age is at most expiryTime: stored at 1000 with expiry
        // 500, it is returned at 1500 and gives null at 1501. Expired entries are not removed
        // here.
        if (time == null || System.currentTimeMillis() - time > expiryTime) return null;
        return entries.get(query);
    }
}
