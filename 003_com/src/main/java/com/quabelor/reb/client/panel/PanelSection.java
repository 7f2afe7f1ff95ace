/*
 * Models one section of a message panel, holding an ordered list of PanelSectionItems that each
 * point back to the section. Visibility is derived rather than stored: custom sections always
 * count as visible, and other sections are visible when any item is visible, or by their own flag
 * when they have no items. setVisible pushes one flag down to every item. Items can be read
 * through a read-only view or changed through the live list, and the section type converts to and
 * from a short database value.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PanelSection extends AbstractModelWithUuid implements HasOrder
{
    private static final long serialVersionUID = -1858101060047667827L;

    private long messagePanelId;

    /**
     * Starts at -1 to mark a section not yet ordered, until setOrderForDAO sets it.
     */
    private short order = UNINITIALIZED_ORDER;

    private PanelSectionType sectionType;

    private GwtFriendlyUuid currentScenarioId;

    private String title;

    private boolean collapsed;

    private boolean visible;

    private static final short UNINITIALIZED_ORDER = -1;

    private List<PanelSectionItem> items = new ArrayList<PanelSectionItem>();

    private List<String> languages = new ArrayList<String>();

    /**
     * Private, and leaves sectionType null, which the switch in isVisible and setVisible cannot
     * handle.
     */
    private PanelSection()
    {
    }

    public PanelSection(long messagePanelId, String title, PanelSectionType sectionType)
    {
        super();
        this.messagePanelId = messagePanelId;
        this.sectionType = sectionType;
        this.title = title;
    }

    public PanelSection(long messagePanelId, String title)
    {
        // A section with no type given is a custom section.
        this(messagePanelId, title, PanelSectionType.CUSTOM_SECTION);
    }

    public long getMessagePanelId()
    {
        return messagePanelId;
    }

    public void setMessagePanelId(long messagePanelId)
    {
        this.messagePanelId = messagePanelId;
    }

    public short getOrderforDAO()
    {
        return order;
    }

    public void setOrderForDAO(short order)
    {
        this.order = order;
    }

    public String getTitle()
    {
        return title;
    }

    public PanelSectionType getSectionType()
    {
        return sectionType;
    }

    /**
     * Needs sectionType to be set.
     */
    public short getSectionTypeDBValue()
    {
        return this.sectionType.getDBTypeId();
    }

    public void setSectionTypeDBValue(short sectionType)
    {
        this.sectionType = PanelSectionType.createFromDbValue(sectionType);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isVisible()
    {
        // Needs sectionType to be non-null, because a switch on a null enum throws.
        switch (sectionType)
        {
            case CUSTOM_SECTION:
                // The stored flag and the items are ignored here.
                return true;
            default:
                List<PanelSectionItem> items = getItems();
                if (items == null || items.isEmpty())
                {
                    // With no items, the section's own flag decides.
                    return this.visible;
                }
                else
                {
                    // Returns true at the first visible item, e.g. items [false, true] give true
                    // and [false, false] give false, whatever this.visible holds.
                    for (PanelSectionItem item : items)
                    {
                        if (item.isVisible())
                        {
                            return item.isVisible();
                        }
                    }
                    return false;
                }
        }
    }

    public void setVisible(boolean visible)
    {
        switch (sectionType)
        {
            case CUSTOM_SECTION:
                this.visible = true;
                break;
            default:
                break;
        }
        // Every item gets the same flag, so after setVisible(false) a non-custom section with
        // items reports invisible.
        List<PanelSectionItem> items = getItems();
        if (items != null)
        {
            for (PanelSectionItem item : items)
            {
                item.setVisible(visible);
            }
        }

        // isVisible reads this stored flag only for a non-custom section with no items.
        this.visible = visible;
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed)
    {
        this.collapsed = collapsed;
    }

    public List<PanelSectionItem> getItems()
    {
        // An unmodifiable view that still reflects later changes; add or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    /**
     * Returns the live list; adding through it skips the back reference that addItem sets.
     */
    public List<PanelSectionItem> getItemsForUpdate()
    {
        return items;
    }

    public void addItem(int position, PanelSectionItem contentItem)
    {
        // An out-of-range position appends the item, e.g. with 3 items, position -1 or 7 becomes
        // index 3.
        boolean positionIllegal = position < 0 || position > items.size();
        int adjustedPostion = positionIllegal ? items.size() : position;
        // Sets the back reference before the item is inserted into the list.
        contentItem.setPanelSection(this);
        items.add(adjustedPostion, contentItem);
    }

    /**
     * Checks the items in list order and returns the first one whose property equals the argument,
     * or null if none does.
     */
    public PanelSectionItem getPropertySectionItemHolding(Property property)
    {
        PanelSectionItem returnValue = null;
        for (PanelSectionItem item : items)
        {
            if (item.getProperty().equals(property))
            {
                returnValue = item;
                break;
            }
        }
        return returnValue;
    }

    public void removeItem(PanelSectionItem contentItem)
    {
        // Uses the item's inherited equals, and does not clear the item's panelSection back
        // reference.
        items.remove(contentItem);
    }

    public void cleanCollections()
    {
        // Replace the item list with a plain copy of its current contents
        items = new ArrayList<PanelSectionItem>(items);
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PanelSection");
        sb.append("{messagePanelId=").append(messagePanelId);
        sb.append(", order=").append(order);
        sb.append(", title='").append(NullUtil.nullSafeToString(title)).append('\'');
        sb.append(", sectionType=").append(NullUtil.nullSafeToString(sectionType));
        sb.append(", collapsed=").append(collapsed);
        sb.append(", isVisible=").append(visible);
        sb.append(", items=");
        // The items are printed after languages, one per line.
        sb.append(", languages=").append(languages);
        boolean firstOne = true;
        for (PanelSectionItem item : items)
        {
            if (firstOne)
            {
                firstOne = false;
            }
            else
            {
                sb.append("\n");
            }
            sb.append(item);
        }
        sb.append('}');
        return sb.toString();
    }

    public void setCurrentScenarioId(GwtFriendlyUuid currentScenarioId)
    {
        this.currentScenarioId = currentScenarioId;
    }

    public GwtFriendlyUuid getCurrentScenarioId()
    {
        return currentScenarioId;
    }

}
