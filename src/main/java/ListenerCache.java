// ═══════════════════════════════════════════════════════════════════
//   ListenerCache — fixed-size cache of Persistable objects backed
//   by RecordStoreManager persistence.
//
//   Keys are compared with equals().  When no slot matches, the
//   slot at the round-robin cursor is reused; a pinned entry there
//   is first saved (or its store deleted if the entry is null).
// ═══════════════════════════════════════════════════════════════════
public final class ListenerCache {

    /** Creates fresh Persistables on a cache miss and maps
     *  keys to record store names. */
    private ScreenFormatter factory;

    /** Capacity (number of slots). */
    private int size;

    /** Cached entry objects, one per slot. */
    private Persistable[] entries;

    /** The key object for each slot; null if empty. */
    private Object[] keys;

    /** True for slots whose entry must be saved when the slot is
     *  released; false for entries only loaded from storage. */
    private boolean[] active;

    /** Next insertion slot for round-robin fallback. */
    private int nextSlot = 0;

    /**
     * reset() calls releaseAll before allocating; keys is still null then, which releaseAll
     * tolerates.
     */
    public ListenerCache (int capacity, ScreenFormatter formatter) {
        // Remember the factory and capacity;
        //   then allocate the parallel arrays via reset().
        this.factory = formatter;
        this.size    = capacity;
        reset();
    }

    /**
     * Stores the given entry and marks it to be saved to the record
     * store named by the given key when its slot is released.
     */
    public final void put(Object key, Persistable entry) {
        store(key, entry, true);
    }

    /**
     * Stores null for the given key, so its record store is deleted
     * when the slot is released.
     */
    public final void release(Object key) {
        // A null entry marked active makes releaseSlot delete the key's record store instead of
        // saving.
        put(key, null);
    }

    /**
     * getOrCreate
     * Returns the object specified by the given key; returns null if the requested object is not stored in the cache or record store.
     * @param key
     * @return
     */
    public final Persistable getOrCreate(Object key) {
        synchronized (this) {
            // Fast path: return the in-memory entry if this key
            //   is already cached.
            int index = this.indexOf(key);
            if (index != -1)
                return entryAt(index);

            // Slow path: ask factory for a fresh instance, then
            //   attempt to restore its state from the record store.
            Persistable newEntry = factory.getScreen();
            // On a miss a failed load caches null as an inactive entry, so later lookups return
            // null without touching storage.
            if (RecordStoreManager.getInstance()
                .load(factory.format(key), newEntry)) {
                // The persisted bytes were loaded into newEntry.
            } else {
                // Discard the entry on failure; it could be
                //   a partially loaded object.
                newEntry = null;
            }

            // Insert the (restored, or null) entry into
            //   the cache without marking it for saving.
            store(key, newEntry, false);
            return newEntry;
        }
    }

    /**
     * releaseAll
     * Releases every occupied slot, saving pinned entries.
     */
    public final synchronized void releaseAll() {
        // Skip the entire loop if the arrays haven't been
        //   allocated yet.
        if (this.keys == null)
            return;

        for (int i = 0; i < this.size; ++i) {
            // Only occupied slots are released; failed saves leave their slots active.
            if (this.keys[i] != null)
                releaseSlot(i);
        }
    }

    /**
     * Releases all entries and allocates empty slots.
     */
    public final synchronized void reset () {
        releaseAll();

        entries = new Persistable[this.size];
        keys = new Object[this.size];
        active = new boolean[this.size];
        this.nextSlot = 0;
    }

    /**
     * releaseSlot
     * Saves the entry of the specified slot into its record store.
     * @param index
     */
    private void releaseSlot(int index) {
        if (this.active[index]) {
            Persistable entry = this.entries[index];
            Object key = this.keys[index];

            // If an entry object is present, persist it;
            //   otherwise delete the record store entirely.
            // If the save fails, the slot stays active.
            if (entry != null) {
                if (!RecordStoreManager.getInstance()
                    .save(factory.format(key), entry)) {
                    // The slot stays active, but store still overwrites it afterwards, so that
                    // entry is lost from the cache.
                    return;
                }
            } else {
                RecordStoreManager.getInstance()
                    .deleteStore(factory.format(key));
            }

            // Mark the slot as saved
            this.active[index] = false;
        }
    }

    /**
     * indexOf
     * Returns the index of the given key or -1 if the key is not found.
     * @param key
     * @return
     */
    private int indexOf (Object key) {
        for (int i = 0; i < this.size; ++i) {
            // key.equals is called on the argument, so a null key throws NullPointerException;
            // empty slots hold null and never match.
            if (key.equals(this.keys[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the contents of the slot with the given number.
     */
    private Persistable entryAt (int index) {
        return this.entries[index];
    }

    /**
     * Inserts the given element into this cache with the given key.
     */
    private synchronized void store(Object key, Persistable entry, boolean active)
    {
        for (int i = 0; i < this.size; ++i)
        {
            // A matching key keeps its slot and does not advance the cursor, so re-putting a key
            // never evicts another.
            if (key.equals(this.keys[i])) {
                // Key already cached — overwrite the slot with
                //   the new entry and active flag instead of
                //   advancing the round-robin cursor.
                this.entries[i] = entry;
                this.keys[i] = key;
                this.active[i] = active;
                return;
            }
        }

        // No match found — release the slot currently pointed to
        //   by nextSlot and store the new entry there.
        releaseSlot(this.nextSlot);
        this.entries[this.nextSlot] = entry;
        this.keys[this.nextSlot] = key;
        this.active[this.nextSlot] = active;

        // Advance the round-robin pointer; reset to 0 when it
        //   rolls past the end of the cache.
        ++this.nextSlot;
        // A capacity of 0 makes this index out of bounds, since slot 0 does not exist.
        if (this.nextSlot >= this.size) {
            this.nextSlot = 0;
        }
    }
}
