package com.mitebex.foundation.type;

/**
 * Marks an object that stands in for a cached model object. Callers compare such proxies by id only.
 */
public interface DSCacheProxy {
}
