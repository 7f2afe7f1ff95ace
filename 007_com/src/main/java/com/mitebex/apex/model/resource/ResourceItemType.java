/*
 * getPath builds the directory from the lower-cased constant name, so MESSAGE gives "/message" and
 * PHRASE gives "/phrase".
 */
package com.mitebex.apex.model.resource;

/**
 * The kinds of voice recording. Each kind is kept in its own directory under the directory of
 * its resource set; getPath gives that directory relative to the set.
 */
public enum ResourceItemType {
    PHRASE,
    MESSAGE,
    NAME;

    public String getName() {
        return name();
    }

    public String getPath() {
        return "/" + name().toLowerCase();
    }
}
