package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache which limits the number of entries according
 * to how many can fit within a provided amount of available memory.
 */
public class MemoryCache {
    /** The minimum free memory required. */
    private long minFreeMemory;
    /** The entries in the cache, each value wrapped with its last access timestamp. */ 
    private Hashtable entries;
    
    /**
     * Private class used for objects put into the {@link MemoryCache}.
     */
    private class Entry {
        /** Timestamp of last access. */
        private long timestamp;
        /** The actual value of this {@link Entry}. */
        private Object value;
        
        /**
         * Creating an entry counts as an access.
         */
        Entry(Object value) {
            timestamp = System.currentTimeMillis();
            this.value = value;
        }
        
        /**
         * Returns the value held in this entry, also marking it as
         * most recently used.
         *
         * @return the object {@link MemoryCache#put} into the cache.
         */
        public Object touch() {
            timestamp = System.currentTimeMillis();
            return value;
        }
        
        /** 
         * Returns the timestamp that this cached entry was 
         * most recently accessed.
         */
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Create a new {@link MemoryCache} which evicts its oldest entries
     * while less than the given amount of memory is free.
     *
     * @param minFreeMemory - Supply this to limit the cache size.
     */
    public MemoryCache(long minFreeMemory) {
        this.minFreeMemory = minFreeMemory;
        entries = new Hashtable();
    }
    
    /**
     * Looks for the given key in the cache, returning it if it exists.
     * This also marks the entry as accessed.
     *
     * @return the {@link Object} held for the given key or <code>null</code>
     */
    public synchronized Object get(Object key) {
        Entry entry = (Entry)entries.get(key);
        
        if (entry == null) {
            return null;
        }
        
        return entry.touch();
    }
    
    /**
     * Eviction stops once one entry remains, so put always stores the new value, even when memory
     * stays low.
     */
    public synchronized void put(Object key, Object value) {
        // clear out the oldest entries until
        // we have enough free memory
        while (entries.size() > 1 && Runtime.getRuntime().freeMemory() < minFreeMemory) {
            // check the free memory again after a garbage collection
            System.gc();
            
            // Collecting garbage first means entries are dropped only if memory is still short
            // afterwards.
            if (Runtime.getRuntime().freeMemory() < minFreeMemory) {
                // yes, low on memory, clean up
                evictOldest();
            }
        }
        
        entries.put(key, new Entry(value));
    }
    
    /**
     * Removes the given key, if it exists and returns true if that
     * key was previously stored in the cache.  Otherwise returns
     * false.
     *
     * @return <code>true</code> iff the key was previously in the 
     * cache.
     */
    public boolean remove(Object key) {
        return (entries.remove(key) != null);
    }
    
    /**
     * Clears the cache of all entries.
     */
    public void clear() {
        entries.clear();
    }
    
    /**
     * Invokes a callback for entries in the cache, passing in the 
     * keys and values, and removing them from the cache iff the callback
     * returns <code>true</code>.
     *
     * @param visitor - its accept() is invoked for the entries in the cache.
     */
    public void removeWhere(PageFilter visitor) {
        // the entries can't be modified whilst iterating them, so
        // after each removal start a new pass, until a pass
        // removes nothing.
        boolean removed;
        // Each removal restarts the enumeration, so n entries with k matches take up to k + 1
        // passes. Every value passed to accept is touched, which refreshes the timestamps of
        // entries that are kept too.
        do {
            removed = false;
            
            Enumeration e = entries.keys();
            while (e.hasMoreElements() && !removed) {
                Object key = e.nextElement();
                removed = visitor.accept(key, ((Entry)entries.get(key)).touch());
                if (removed) {
                    entries.remove(key);
                }
            }
        } while(removed);
    }
    
    /**
     * Removes the oldest entry from the cache to make space.
     */
    private void evictOldest() {
        Enumeration enumeration = entries.keys();
        // This start value lies far above any currentTimeMillis reading, so the first entry seen
        // always becomes the candidate. The comparison is strict, so among equal timestamps the
        // first entry enumerated is evicted.
        long oldestTimestamp = Long.MAX_VALUE >> 3;
        Object oldestKey = null;

        while (enumeration.hasMoreElements()) {
            Object next = enumeration.nextElement();
            Entry entry = (Entry)entries.get(next);

            if (entry != null) {
                long timestamp = entry.getTimestamp();

                if (timestamp < oldestTimestamp) {
                    oldestTimestamp = timestamp;
                    oldestKey = next;
                }
            }
        }
        
        if (oldestKey != null) {
            entries.remove(oldestKey);
        }
    }
}
