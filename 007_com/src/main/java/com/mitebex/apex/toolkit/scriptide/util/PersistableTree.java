/*
 * Describes what is needed to write a tree of XML-writable nodes and to rebuild it later. The
 * methods pair up for the two directions. getRoot, getTag, getAttributes, allowsChildren and
 * getChildren serve writing. newInstance, setRoot and addChild serve reading back. The two tag
 * getters name the wrapper elements that separate a node's own data from its children.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.io.IOException;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * A tree of {@link XMLable} nodes that {@link FilePersister} can save to and load from an XML
 * file: each node is an element holding a properties element and, if the node allows children, a
 * children element.
 */
public interface PersistableTree {

    /**
     * @return the tag of the element of the node
     */
    String getTag(XMLable node);

    /**
     * @return the attributes of the element of the node, as <code>name="value"</code> pairs
     *         separated by blanks; empty for none
     */
    String getAttributes(XMLable node);

    /**
     * @return a new node read from its element's properties
     */
    XMLable newInstance(String nodeName, String attributes, Element properties) throws IOException;

    /**
     * @return the tag of the element holding a node's properties
     */
    String getPropertiesTag();

    /**
     * @return the tag of the element holding a node's children
     */
    String getChildrenTag();

    /**
     * @return the root node; null for an empty tree
     */
    XMLable getRoot();

    /**
     * Sets the node that a load produced as the top of the tree.
     */
    void setRoot(XMLable root);

    /**
     * Decides whether the node gets a children element; a node answering false is stored as a
     * leaf.
     */
    boolean allowsChildren(XMLable node);

    /**
     * The children to save under the node; meaningful for nodes that allow children.
     */
    Enumeration<? extends XMLable> getChildren(XMLable node);

    /**
     * Adds a loaded child to its parent.
     */
    void addChild(XMLable parent, XMLable child);
}
