/*
 * Models an external property set: a named group of property items that an integration service
 * fills, owned by an application and linked to the panel sections that show it. The items and the
 * section links start as empty HashSets, so both getters return empty sets rather than null until
 * they are replaced. The integration service is held only as a Long id, which may be null.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.application.Application;
import com.quabelor.reb.helper.AbstractModelWithId;

import java.util.HashSet;
import java.util.Set;

/**
 * A named set of properties filled from an outside (integration) service: its items, the
 * application it belongs to, the integration service that fills it and the panel sections that
 * use it.
 */
public class ExternalPropertySet extends AbstractModelWithId
{
    private static final long serialVersionUID = -2553208767420011466L;

    private String name;
    private String description;
    private Application application;
    /**
     * A boxed Long, so a set with no integration service can hold null here, unlike the primitive
     * ids elsewhere.
     */
    private Long integrationService;
    /**
     * ExternalPropertyItem equality rests on its id, so adding a second item with the same id
     * leaves the set unchanged.
     */
    private Set<ExternalPropertyItem> items = new HashSet<ExternalPropertyItem>();
    private Set<PanelSectionExternalPropertySetItem> panelSectionExternalPropertySetItems = new HashSet<PanelSectionExternalPropertySetItem>();

    public ExternalPropertySet()
    {
        // GWT Serialization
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

    public Application getApplication()
    {
        return application;
    }

    public void setApplication(Application application)
    {
        this.application = application;
    }

    public Long getIntegrationService()
    {
        return integrationService;
    }

    public void setIntegrationService(Long integrationService)
    {
        this.integrationService = integrationService;
    }

    public Set<ExternalPropertyItem> getItems()
    {
        return items;
    }

    public void setItems(Set<ExternalPropertyItem> items)
    {
        this.items = items;
    }

    /**
     * The panel sections that use this set; a set in use cannot be deleted.
     */
    public Set<PanelSectionExternalPropertySetItem> getPanelSectionExternalPropertySetItems()
    {
        return panelSectionExternalPropertySetItems;
    }

    public void setPanelSectionExternalPropertySetItems(Set<PanelSectionExternalPropertySetItem> panelSectionExternalPropertySetItems)
    {
        this.panelSectionExternalPropertySetItems = panelSectionExternalPropertySetItems;
    }
}
