package com.mitebex.foundation.xml;

import org.jdom.Document;

/**
 * An object that can render itself as XML, either as a JDOM document or as its text.
 */
public interface XMLable {

    /**
     * @return the object as a JDOM document.
     */
    Document toDocument();

    /**
     * @return the object as XML text.
     */
    String toXML();
}
