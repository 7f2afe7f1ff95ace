/*
 * Hierarchy property holding a tree of choices, the category names and a delimiter. When built
 * from a HierarchyPropertyDTO, the DTO's raw text is parsed by HierarchyUtil into a tree. The
 * default value is gathered from the tree's default-flagged nodes and wrapped, with a thin copy of
 * the base fields, by createPropertyValue.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.properties.value.HierarchyPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.HierarchyUtil;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchyProperty extends Property {

    /**
     * Starts as an empty node with no parent; setRootNode keeps the field non-null and parentless.
     */
    private HierarchyTreeNode rootNode = new HierarchyTreeNode();

    private List<String> category = new ArrayList<String>();

    private HierarchyDelimiter delimiter = HierarchyDelimiter.SPACE;

    private HierarchyProperty()
    {
        //GWT Serialization
    }

    public HierarchyProperty(long appId, String name)
    {
        super(appId, PropertyBaseType.HIERARCHY, name);
    }

    public HierarchyProperty(String name)
    {
        super(PropertyBaseType.HIERARCHY, name);
    }

    /**
     * Categories are copied first because their count is one of the parse inputs; the parsed tree
     * then goes through the same root check as any other tree.
     */
    public HierarchyProperty(final HierarchyPropertyDTO hierarchyPropertyDTO) throws ValidationException {
        super(hierarchyPropertyDTO);
        this.delimiter = hierarchyPropertyDTO.getDelimiter();
        this.category = new ArrayList<String>(hierarchyPropertyDTO.getCategory());
        final HierarchyTreeNode hierarchyTreeNode = HierarchyUtil.convertToTreeNode(hierarchyPropertyDTO.getHierarchyTreeString(), hierarchyPropertyDTO.getDelimiterChar(), this.category.size());
        setRootNode(hierarchyTreeNode);
    }


    public void setDelimiterChar(char delimiterChar) {
        this.delimiter = HierarchyDelimiter.createFromCharValue(delimiterChar);
    }

    public char getDelimiterChar() {
        return delimiter.getSymbol();
    }

    public HierarchyDelimiter getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(HierarchyDelimiter delimiter) {
        this.delimiter = delimiter;
    }

    public HierarchyTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * Final because the constructor calls it, so a subclass cannot change this check. A node that
     * has a parent is refused, so the stored tree starts at a real root.
     */
    public final void setRootNode(HierarchyTreeNode rootNode) {
        NullUtil.assertNotNull(rootNode, "rootNode");
        if (rootNode.getParent() != null) {
            throw new IllegalArgumentException("rootNode not a root node");
        }
        this.rootNode = rootNode;
    }

    public HierarchyProperty(long appId, PropertyBaseType baseType, String name) {
        super(appId, baseType, name);
    }

    /**
     * Callers get a read-only view; change categories only through setCategories, which stores its
     * own copy.
     */
    public List<String> getCategory() {
        return Collections.unmodifiableList(category);
    }

    public void setCategories(List<String> category) {
        NullUtil.assertNotNull(category, "category");
        this.category = new ArrayList<String>(category);
    }

    /**
     * The default comes from flags in the tree, not from text, so this setter always throws.
     */
    @Override
    protected void setDefaultValueFromString(String defaultValue) {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getDefaultValue() {
        List<String> defaultValue = new ArrayList<String>();
        HierarchyUtil.buildDefaultNodePathList(rootNode, defaultValue);

        // An empty list becomes null, so the inherited isDefaultValueSet reports false when no
        // node is marked default.
        if (defaultValue.size() == 0) {
            return null;
        }
        return defaultValue;
    }

    @Override
    public PropertyValue createPropertyValue(String defaultLanguage) {
        List<String> defaultValue = getDefaultValue();
        if (defaultValue == null) {
            defaultValue = new ArrayList<String>();
        }
        return new HierarchyPropertyValue(new PropertyThinDTO(this),
                defaultValue);
    }

}
