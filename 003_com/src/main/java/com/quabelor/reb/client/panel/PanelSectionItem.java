/*
 * Places one property in a panel section, along with display flags (multi-line, required,
 * visible), a callback flag and an order. PanelSection.addItem sets the owning section as a back
 * reference, and identity comes from AbstractModelWithUuid.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.SectionItem;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.NullUtil;

public class PanelSectionItem extends AbstractModelWithUuid implements SectionItem
{
    private static final long serialVersionUID = -7964337046344112149L;

    private Property property;

    private PanelSection panelSection;

    private boolean multiLine = false;

    private boolean required = false;

    /**
     * Starts false, so a new item counts as hidden when PanelSection.isVisible checks its items.
     */
    private boolean visible;
    
    private boolean includeInCallbacks = false;

    /**
     * This class has no setter for order, so it stays 0 unless set by other means.
     */
    private short order;

    /**
     * Private, and leaves property null, which toString cannot handle.
     */
    private PanelSectionItem()
    {
    }

    public PanelSectionItem(Property property)
    {
        NullUtil.assertNotNull(property, "property");
        this.property = property;
    }

    public Property getProperty()
    {
        return property;
    }

    /**
     * Unlike the constructor, this stores the value without checking it.
     */
    public void setProperty(Property property)
    {
        this.property = property;
    }

    public PanelSection getPanelSection()
    {
        return panelSection;
    }

    /**
     * Only sets the back reference; it does not add the item to that section's list.
     */
    public void setPanelSection(PanelSection panelSection)
    {
        this.panelSection = panelSection;
    }

    public boolean isMultiLine()
    {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine)
    {
        this.multiLine = multiLine;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public short getOrder()
    {
        return order;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PanelSectionItem");
        sb.append("{id=").append(getUuid());
        sb.append(",order=").append(this.order);
        // Needs a non-null property.
        sb.append(", property.name=").append(this.property.getName());
        // Prints only the section's id, because PanelSection.toString prints its items and
        // printing the whole section here would recurse.
        sb.append(", panelSection.id=").append(panelSection == null ? "null" : panelSection.getId());
        sb.append(", required=").append(required);
        sb.append(", multiLine=").append(multiLine);
        sb.append(", visible=").append(visible);
        sb.append('}');
        return sb.toString();
    }

    public boolean isIncludeInCallbacks()
    {
        return includeInCallbacks;
    }

    public void setIncludeInCallbacks(boolean includeInCallbacks)
    {
        this.includeInCallbacks = includeInCallbacks;
    }    
}
