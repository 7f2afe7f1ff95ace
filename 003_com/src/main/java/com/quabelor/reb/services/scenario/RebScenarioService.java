package com.quabelor.reb.services.scenario;

import com.quabelor.reb.client.scenario.RebScenario;

/**
 * The scenarios of message panels.
 */
public interface RebScenarioService {

    /**
     * Whether no other scenario of the scenario's message panel has its name.
     */
    boolean isScenarioNameUnique(RebScenario scenario);

    /**
     * Deletes the scenario property values of the panel's scenarios whose property the panel no
     * longer shows.
     */
    void deleteOrphanesScenarioPropertyValues(long messagePanelId);
}
