package com.mitebex.apex.toolkit.scriptide.util;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that can write its own data as XML (the content of its element; the element tag is
 * written by the persister).
 */
public interface XMLable {

    /**
     * @return the object's data as XML
     */
    String toXML();

    /**
     * Writes the object's data as XML.
     */
    void toXML(Writer writer) throws IOException;
}
