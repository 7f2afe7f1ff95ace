/*
 * Looks up named resources, returning either a URL or an open stream.
 */
package com.mitebex.apex.dao.hibernate;

import java.io.InputStream;
import java.net.URL;

public interface ResourceReader {

    URL getResource(String name);

    InputStream getResourceAsStream(String name);
}
