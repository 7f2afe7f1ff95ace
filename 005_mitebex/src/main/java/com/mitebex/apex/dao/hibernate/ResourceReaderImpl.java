/*
 * Resolves a resource name to a URL or stream. A name containing :// is treated as a URL; any
 * other name is looked up on this class's class loader. A malformed URL, or a stream that fails to
 * open, yields null instead of an exception.
 */
package com.mitebex.apex.dao.hibernate;

import java.io.InputStream;
import java.net.URL;

public class ResourceReaderImpl implements ResourceReader {

    @Override
    public URL getResource(String resourceName) {
        try {
            if (resourceName.indexOf("://") > -1) {
                return new URL(resourceName);
            }
        }
        catch (Exception e) {
            return null;
        }

        // Returns null when the class loader cannot find the resource.
        return getClass().getClassLoader().getResource(resourceName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.hibernate.ResourceReader#getResourceAsStream(java.lang
     * .String)
     */
    @Override
    public InputStream getResourceAsStream(String resourceName)  {
        try {
            if (resourceName.indexOf("://") > -1) {

                return new URL(resourceName).openStream();
            }
        }
        catch (Exception e) {
            return null;
        }
        return getClass().getClassLoader().getResourceAsStream(resourceName);
    }
}
