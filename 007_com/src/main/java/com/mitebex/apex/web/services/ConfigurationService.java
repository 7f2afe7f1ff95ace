package com.mitebex.apex.web.services;

import com.mitebex.apex.web.view.beans.GlobalConfiguration;

/**
 * Declares methods for obtaining, and saving configuration objects for
 * TelviRo.
 * 
 */
public interface ConfigurationService {

    /**
     * Obtains the global configuration object for TelviRo.
     * 
     * @return the default, global configuration object for managing AP
     *         configuration parameters.
     */
    GlobalConfiguration getGlobalConfiguration();

    /**
     * Save the updated configuration instance to the database.
     * 
     * @param config
     *            An AP configuration instance to save to the database.
     */
    void saveOrUpdate(GlobalConfiguration config);
}
