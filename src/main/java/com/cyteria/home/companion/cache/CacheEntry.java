package com.cyteria.home.companion.cache;

/**
 * Pairs contact details with whether they came from the cache rather than a fresh load.
 */
public class CacheEntry {

    private Contact details;
    private boolean fromCache;

    public CacheEntry(Contact details, boolean fromCache) {
        this.details = details;
        this.fromCache = fromCache;
    }

    public Contact getDetails() {
        return details;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
