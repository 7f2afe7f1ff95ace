/*
 * Maps the workspace tree to and from XML for a PersistableTree-driven persister. getTag names an
 * element for each node class, and newInstance does the reverse; both must use the same STRINGS
 * index per class: root 3, organization 1, script package 6, package version 0, script type 4,
 * script 2. getRoot, allowsChildren and getChildren drive the walk when saving. setRoot and
 * addChild rebuild the tree in the shared WorkspaceModel when loading. ExportPersister subclasses
 * this and overrides only script handling.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Node;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PersistableTree;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;

import java.io.IOException;
import java.util.Enumeration;

import org.w3c.dom.Element;

class SavePersister implements PersistableTree {

    // --- static ------------------------------------------------------------

    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // --- instance ----------------------------------------------------------

    /**
     * @param workspaceModel a save persister is tied to a workspace model
     */
    SavePersister(WorkspaceModel workspaceModel) {

        // The model is shared with ExportPersister through this constructor. getRoot and setRoot
        // both read and write its tree field.
        this.workspaceModel = workspaceModel;
    }

    // -- override instance --------------------------------------------------

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getTag(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public String getTag(XMLable node) {

        String tag = null;
        // The first instanceof that matches wins. If one of these classes extended another in the
        // chain, the order of the tests would decide its tag.
        if (node instanceof WSRootNode) {
            tag = STRINGS[3];
        } else if (node instanceof WSOrganizationNode) {
            tag = STRINGS[1];
        } else if (node instanceof WSScriptPackageNode) {
            tag = STRINGS[6];
        } else if (node instanceof WSPackageVersionNode) {
            tag = STRINGS[0];
        } else if (node instanceof WSScriptTypeNode) {
            tag = STRINGS[4];
        } else if (node instanceof WSScriptNode) {
            tag = STRINGS[2];
        }
        // A node of any unlisted class fails with IllegalArgumentException, and its class name is
        // passed into the message.
        if (tag == null) {
            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, STRINGS[7], node
                    .getClass().toString());
        }
        // The key goes through Localization.getXMLTag, the same translation newInstance compares
        // incoming names against, so the two stay symmetric.
        return Localization.getXMLTag(tag);
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getAttributes(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public String getAttributes(XMLable node) {

        // An empty string means no attributes are written on any element.
        return ""; // $NON-NLS-1$
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#newInstance(java.lang.String, java.lang.String, org.w3c.dom.Element) */
    public XMLable newInstance(String nodeName, String namespaceURI,
        Element properties) throws IOException {

        // Each branch pairs with a branch of getTag by index. Changing an index on only one side
        // makes saved files fail to load.
        if (nodeName.equals(Localization.getXMLTag(STRINGS[3]))) {
            return new WSRootNode(properties);
        } else if (nodeName.equals(Localization
            .getXMLTag(STRINGS[1]))) {
            return new WSOrganizationNode(properties);
        } else if (nodeName.equals(Localization
            .getXMLTag(STRINGS[6]))) {
            return new WSScriptPackageNode(properties);
        } else if (nodeName.equals(Localization
            .getXMLTag(STRINGS[0]))) {
            return new WSPackageVersionNode(properties);
        } else if (nodeName.equals(Localization
            .getXMLTag(STRINGS[4]))) {
            return new WSScriptTypeNode(properties);
        } else if (nodeName.equals(Localization.getXMLTag(STRINGS[2]))) {
            return new WSScriptNode(properties);
        }
        // An unrecognised element name raises IllegalArgumentException, with the name passed into
        // the message.
        throw StandardExceptions.newInstance(IllegalArgumentException.class,
            STRINGS[5], nodeName);
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getPropertiesTag() */
    public String getPropertiesTag() {

        // This is the localized name of the wrapper element that holds a node's properties.
        return Localization.getXMLTag(STRINGS[8]);
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getChildrenTag() */
    public String getChildrenTag() {

        // This is the localized name of the wrapper element that holds a node's children.
        return Localization.getXMLTag(STRINGS[9]);
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getRoot() */
    public XMLable getRoot() {

        // The cast needs the tree root to be a WSRootNode, which WorkspaceModel's no-argument
        // constructor installs.
        return (WSRootNode) workspaceModel.tree.getRoot();
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#allowsChildren(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public boolean allowsChildren(XMLable node) {

        return ((Node) node).getAllowsChildren();
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getChildren(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public Enumeration<? extends XMLable> getChildren(XMLable node) {

        // This is an unchecked cast of the Node child enumeration, so it relies on every child
        // also being an XMLable.
        return (Enumeration) ((Node) node).children();
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#setRoot(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public void setRoot(XMLable root) {

        // The WorkspaceModel(File, FileType) constructor sets the root to null before loading, so
        // this call is what installs the loaded root.
        workspaceModel.tree.setRoot((WSRootNode) root);
    }

    /* @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#addChild(com.mitebex.apex.toolkit.scriptide.util.XMLable) */
    public void addChild(XMLable parent, XMLable child) {

        // The parent must be a WSScriptPackageNode here, or the cast fails. Its type is read at
        // link time, so the version gets whatever type the package has then.
        if (child instanceof WSPackageVersionNode) {

            // a version takes the type of its script package
            WSScriptPackageNode parentNode = (WSScriptPackageNode) parent;
            ((WSPackageVersionNode) child).setType(parentNode.getType());
        }

        ((Node) parent).add((Node) child);
    }

    /**
     * Restores an obfuscated string constant.
     */
    private static String decode(String encoded) {

        // This uses the same XOR scheme as ExportPersister but with its own five masks. For
        // example, index 3 uses mask 113.
        char[] chars = encoded.toCharArray();
        for (int ndx = 0; ndx < chars.length; ++ndx) {
            int mask;
            switch (ndx % 5) {
                case 0: mask = 20; break;
                case 1: mask = 23; break;
                case 2: mask = 44; break;
                case 3: mask = 113; break;
                default: mask = 23; break;
            }
            chars[ndx] = (char) (chars[ndx] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * This field is final and set once in the constructor.
     */
    final WorkspaceModel workspaceModel;
}
