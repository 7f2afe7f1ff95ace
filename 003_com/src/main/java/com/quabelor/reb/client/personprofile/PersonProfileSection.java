/*
 * Models one titled section of a person profile. It knows its profile, its order among the
 * profile's sections and an ordered list of items. addItem sets each item's back-reference to this
 * section before appending it, in the same way PersonProfile adds sections.
 */
package com.quabelor.reb.client.personprofile;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A titled section of a person profile holding person property items in order.
 */
public class PersonProfileSection extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -3994286093346717725L;

    private PersonProfile personProfile;
    private String title;
    /**
     * Kept apart from the section's index in the profile's list, and nothing here updates it when
     * sections are added or removed.
     */
    private short order;
    private List<PersonProfileSectionItem> items = new ArrayList<PersonProfileSectionItem>();

    public PersonProfileSection()
    {
        // GWT Serialization
    }

    public PersonProfile getPersonProfile()
    {
        return personProfile;
    }

    public void setPersonProfile(PersonProfile personProfile)
    {
        this.personProfile = personProfile;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public short getOrder()
    {
        return order;
    }

    public void setOrder(short order)
    {
        this.order = order;
    }

    public List<PersonProfileSectionItem> getItems()
    {
        return items;
    }

    public void setItems(List<PersonProfileSectionItem> items)
    {
        // Stores the given list as it is, without pointing its items back at this section.
        this.items = items;
    }

    /**
     * Adds the item at the end and makes it point back at this section.
     */
    public void addItem(PersonProfileSectionItem item)
    {
        item.setPersonProfileSection(this);
        items.add(item);
    }

    public void removeAllSectionItems(Collection<PersonProfileSectionItem> itemsToRemove)
    {
        items.removeAll(itemsToRemove);
    }
}
