/*
 * Acts as the root of the workspace tree, built by the base class from a name or a stored XML
 * element; its window-title text is simply its name.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.RootNode;

import org.w3c.dom.Element;

/**
 * The root node of the workspace tree.
 */
class WSRootNode extends RootNode implements WSRoot {
    private static final long serialVersionUID = 1L;

    public WSRootNode(String name) {
        super(name);
    }

    public WSRootNode(Element element) {
        super(element);
    }

    public String getTitleString() {
        return getName();
    }
}
