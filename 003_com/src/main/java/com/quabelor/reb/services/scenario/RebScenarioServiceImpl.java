/*
 * Checks scenario names for uniqueness through the DAO and removes scenario property values that
 * the panel's sections no longer show. Both DAOs arrive through setters and must be set before
 * either method runs.
 */
package com.quabelor.reb.services.scenario;

import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.scenario.RebScenarioPropertyValue;
import com.quabelor.reb.services.panel.MessagePanelDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The scenarios of message panels, on RebScenarioDAO.
 */
public class RebScenarioServiceImpl implements RebScenarioService {

    private RebScenarioDAO rebScenarioDAO;
    private MessagePanelDAO messagePanelDAO;

    @Override
    public boolean isScenarioNameUnique(RebScenario scenario) {
        return rebScenarioDAO.isScenarioNameUnique(scenario);
    }

    /**
     * The panel shows the properties of the items of its sections; the scenario values of any
     * other property are deleted.
     */
    @Override
    public void deleteOrphanesScenarioPropertyValues(long messagePanelId) {
        // Collects every property id shown by any item of any section; items without a property
        // add nothing.
        Set<Long> shown = new HashSet<Long>();
        for (PanelSection section : messagePanelDAO.retrievePanelSections(messagePanelId)) {
            for (PanelSectionItem item : section.getItems()) {
                if (item.getProperty() != null) {
                    shown.add(item.getProperty().getId());
                }
            }
        }
        // This is a list, not a set, so a property used by several scenarios appears once per
        // value. For shown {1, 2}, with scenario A holding values for 2 and 3 and scenario B
        // holding 3, the list is [3, 3].
        List<Long> orphaned = new ArrayList<Long>();
        for (RebScenario scenario : rebScenarioDAO.retrieveRebScenarios(messagePanelId)) {
            for (RebScenarioPropertyValue value : scenario.getPropertyValues()) {
                if (!shown.contains(value.getPropertyId())) {
                    orphaned.add(value.getPropertyId());
                }
            }
        }
        // Called even when the list is empty; a panel with no sections makes the property of every
        // value orphaned.
        rebScenarioDAO.deleteOrphanesScenarioPropertyValues(messagePanelId, orphaned);
    }

    public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
        this.rebScenarioDAO = rebScenarioDAO;
    }

    public void setMessagePanelDAO(MessagePanelDAO messagePanelDAO) {
        this.messagePanelDAO = messagePanelDAO;
    }
}
