/*
 * Holds one StorageNode as the value of CacheDirs' map keyed by absolute path.
 */
package app.cache.uri;

/**
 * A document already found or created, kept under its file path so it is looked up only once.
 */
public class CacheEntry {
    public final StorageNode node;

    public CacheEntry(StorageNode node) {
        this.node = node;
    }
}
