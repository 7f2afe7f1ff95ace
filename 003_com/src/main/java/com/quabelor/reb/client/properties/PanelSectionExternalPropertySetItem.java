/*
 * Links one panel section to one external property set; ExternalPropertySet keeps these links in a
 * set to know which sections use it.
 */
package com.quabelor.reb.client.properties;

import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.helper.AbstractModelWithId;

/**
 * Links a panel section to the external property set it shows.
 */
public class PanelSectionExternalPropertySetItem extends AbstractModelWithId
{
    private static final long serialVersionUID = -6740418021452151226L;

    /**
     * Both ends start null and are set separately; nothing here requires them to be set together.
     */
    private PanelSection panelSection;
    private ExternalPropertySet externalPropertySet;

    public PanelSectionExternalPropertySetItem()
    {
        // GWT Serialization
    }

    public PanelSection getPanelSection()
    {
        return panelSection;
    }

    public void setPanelSection(PanelSection panelSection)
    {
        this.panelSection = panelSection;
    }

    public ExternalPropertySet getExternalPropertySet()
    {
        return externalPropertySet;
    }

    public void setExternalPropertySet(ExternalPropertySet externalPropertySet)
    {
        this.externalPropertySet = externalPropertySet;
    }
}
