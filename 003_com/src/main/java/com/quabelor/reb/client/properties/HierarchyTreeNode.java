/*
 * Node of the hierarchy tree that keeps a string value, a default flag, its parent and its
 * children. Marking a node default also marks each of its ancestors default. This happens both
 * when the flag is set and when a default node is attached under a parent.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.helper.NullUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchyTreeNode implements Serializable {
    private String value = "";
    private boolean isDefault = false;
    private HierarchyTreeNode parent;
    private List<HierarchyTreeNode> childNodes = new ArrayList<HierarchyTreeNode>();

    public HierarchyTreeNode() {
        // GWT Serialization
    }

    public HierarchyTreeNode(String value) {
        this(value, false);
    }

    public HierarchyTreeNode(String value, boolean aDefault) {
        this(value, aDefault, null);
    }

    /**
     * Only the parent link is set here. The node is not added to the parent's child list;
     * addChildNode or setParent do that.
     */
    public HierarchyTreeNode(String value, boolean aDefault,
            HierarchyTreeNode parent) {
        this.value = value;
        this.parent = parent;
        setDefault(aDefault);
    }

    public String getValue() {
        return value;
    }

    public HierarchyTreeNode getParent() {
        return parent;
    }

    public void setParent(HierarchyTreeNode parent) {
        NullUtil.assertNotNull(parent, "parent");
        parent.addChildNode(this);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public final void setDefault(boolean aDefault) {
        this.isDefault = aDefault;
        setDefaultTree();
    }

    /**
     * Clearing the flag does not propagate. Example: with root, a and b linked in a chain,
     * b.setDefault(true) marks a and then root, but a later b.setDefault(false) leaves both of
     * them set.
     */
    private void setDefaultTree() {
        if (isDefault && getParent() != null) {
            getParent().setDefault(true);
        }
    }

    public List<HierarchyTreeNode> getChildNodes() {
        return Collections.unmodifiableList(childNodes);
    }

    public void addChildNode(HierarchyTreeNode childNode) {
        this.childNodes.add(childNode);
        childNode.parent = this;
        childNode.setDefaultTree();
    }

    /**
     * Two nodes are equal when their values match and their parents are equal, which recurses up
     * to the roots; children are not compared. hashCode uses only the value, which equal nodes
     * share.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HierarchyTreeNode that = (HierarchyTreeNode) o;

        if (parent != null ? !parent.equals(that.parent) : that.parent != null) {
            return false;
        }
        if (value != null ? !value.equals(that.value) : that.value != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
