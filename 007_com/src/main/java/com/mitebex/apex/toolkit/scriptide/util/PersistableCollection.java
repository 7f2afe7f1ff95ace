package com.mitebex.apex.toolkit.scriptide.util;

import java.io.IOException;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * A flat collection of {@link XMLable} items that {@link FilePersister} can save to and load from
 * an XML file: one element per item inside a collection element.
 */
public interface PersistableCollection {

    /**
     * @return the tag of the element holding the collection
     */
    String getCollectionTag();

    /**
     * @return the items to save
     */
    Enumeration<? extends XMLable> getItems();

    /**
     * Adds an item that was loaded.
     */
    void addItem(XMLable item);

    /**
     * @return the tag of the element of the item
     */
    String getTag(XMLable item);

    /**
     * @return the attributes of the element of the item, as <code>name="value"</code> pairs
     *         separated by blanks; empty for none
     */
    String getAttributes(XMLable item);

    /**
     * @return a new item read from its element
     */
    XMLable newInstance(String tag, String attributes, Element element) throws IOException;
}
