/*
 * Links one person property into a profile section and answers the SectionItem questions of order,
 * required and visible from its own fields. The item points back at its section, which the
 * section's addItem sets.
 */
package com.quabelor.reb.client.personprofile;

import com.quabelor.reb.client.SectionItem;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * One person property of a profile section, with its order and whether it is required and shown.
 */
public class PersonProfileSectionItem extends AbstractModelWithUuid implements SectionItem
{
    private static final long serialVersionUID = 5361208227911934531L;

    private PersonProfileSection personProfileSection;
    private Property property;
    /**
     * Set only through setOrder; nothing here keeps it in step with the item's index in the
     * section's list.
     */
    private short order;
    /**
     * False by default, so an item is optional until setRequired(true) is called; visible starts
     * true, so a new item is shown.
     */
    private boolean required;
    private boolean visible = true;

    public PersonProfileSectionItem()
    {
        // GWT Serialization
    }

    public PersonProfileSection getPersonProfileSection()
    {
        return personProfileSection;
    }

    public void setPersonProfileSection(PersonProfileSection personProfileSection)
    {
        this.personProfileSection = personProfileSection;
    }

    public Property getProperty()
    {
        return property;
    }

    public void setProperty(Property property)
    {
        this.property = property;
    }

    @Override
    public short getOrder()
    {
        return order;
    }

    public void setOrder(short order)
    {
        this.order = order;
    }

    @Override
    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
