package com.mitebex.foundation.type;

/**
 * Marks an object that stands in for a cached model object. Callers compare such proxies by id only
 * and ask them for the object they stand in for.
 */
public interface DSCacheProxy {

    /**
     * @param type the type the caller wants the proxied object as
     * @return the object this proxy stands in for
     */
    <T> T getImplementation(Class<T> type);
}
