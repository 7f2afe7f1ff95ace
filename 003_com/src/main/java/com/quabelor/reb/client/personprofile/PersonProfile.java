/*
 * Models an organization's person profile as an ordered list of sections, each holding items that
 * point at person properties. addSection keeps each section's back-reference to its profile in
 * step with the list. getProperties walks the sections and their items in list order to collect
 * the distinct properties. A new profile starts active and has no sections.
 */
package com.quabelor.reb.client.personprofile;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A person profile of an organization: named sections of person properties that every person of
 * the organization can be given values for. Only active profiles are offered to users.
 */
public class PersonProfile extends AbstractModelWithUuid
{
    private static final long serialVersionUID = 8306014432271286402L;

    private long orgId;
    private String name;
    private String description;
    /**
     * True by default, so a new profile is offered to users until setActive(false) is called.
     */
    private boolean isActive = true;
    private List<PersonProfileSection> sections = new ArrayList<PersonProfileSection>();

    public PersonProfile()
    {
        // GWT Serialization
    }

    public long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(long orgId)
    {
        this.orgId = orgId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }

    public List<PersonProfileSection> getSections()
    {
        return sections;
    }

    public void setSections(List<PersonProfileSection> sections)
    {
        // Stores the given list itself and does not set each section's back-reference; use
        // addSection when a section must point at this profile.
        this.sections = sections;
    }

    /**
     * Adds the section at the end and makes it point back at this profile.
     */
    public void addSection(PersonProfileSection section)
    {
        section.setPersonProfile(this);
        sections.add(section);
    }

    public void removeAllSections(Collection<PersonProfileSection> sectionsToRemove)
    {
        // Removes the sections that List.removeAll matches by equals; the removed sections still
        // refer to this profile.
        sections.removeAll(sectionsToRemove);
    }

    /**
     * The properties of all items of all sections, in section and item order, each once.
     */
    public Set<Property> getProperties()
    {
        // A LinkedHashSet keeps a property that several items share only once, in the order it was
        // first seen; for example, items A, B in one section and B, C in the next give A, B, C,
        // and items with no property are skipped.
        Set<Property> properties = new LinkedHashSet<Property>();
        for (PersonProfileSection section : sections)
        {
            for (PersonProfileSectionItem item : section.getItems())
            {
                if (item.getProperty() != null)
                {
                    properties.add(item.getProperty());
                }
            }
        }
        return properties;
    }
}
