/*
 * Resolves a resource name to a URL and opens it, trying in turn a URL with a scheme, an existing
 * file path and the classpath. Any failure gives null instead of an exception.
 */
package com.mitebex.apex.dao.hibernate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceReaderImpl
    implements
        ResourceReader
{

    /**
        * See interface
        */
    @Override
    public URL getResource(String resourceName)
    {
        try
        {
            // Names containing :// are taken as full URLs; a malformed one reaches the catch and
            // returns null.
            if (resourceName.contains("://"))
            {
                return new URL(resourceName);
            }
            File file = new File(resourceName);
            return (file.exists() ? file.toURL() : this.getClass().getClassLoader().getResource(
                resourceName));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
        * See interface
        */
    @Override
    public InputStream getResourceAsStream(String resourceName)
    {
        URL url = getResource(resourceName);

        try
        {
            // The caller owns the returned stream and must close it.
            return (url == null ? null : url.openStream());
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
