/*
 * Reads and writes the default configuration through ConfigurationDAO. getGlobalConfiguration
 * wraps the stored parameter map in a GlobalConfiguration. saveOrUpdate reconciles the stored map
 * with the map the given GlobalConfiguration holds: it first deletes stored parameters that were
 * dropped, then writes every submitted one.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.web.view.beans.GlobalConfiguration;

import java.util.Map;

public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Set through the setter; every method reaches the DAO through its getter.
     */
    private ConfigurationDAO configurationDAO;

    public ConfigurationDAO getConfigurationDAO() {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
        this.configurationDAO = configurationDAO;
    }

    /**
     * @see com.mitebex.apex.web.services.ConfigurationService#getGlobalConfiguration()
     */
    @Override
    public GlobalConfiguration getGlobalConfiguration() {
        QualifiedConfigurationParameterMap config = getConfigurationDAO().getDefaultConfiguration();
        return new GlobalConfiguration(config);
    }

    /**
     * @see com.mitebex.apex.web.services.ConfigurationService#saveOrUpdate(GlobalConfiguration)
     */
    @Override
    public void saveOrUpdate(GlobalConfiguration params) {
        // Both maps are read before any change, so the deletes below never see the parameters
        // written in the second loop.
        QualifiedConfigurationParameterMap existingConfiguration = getConfigurationDAO().getDefaultConfiguration();
        QualifiedConfigurationParameterMap configuration = params.getAllConfiguration();

        for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : existingConfiguration.entrySet()) {
            // A stored entry is kept if the new map has its key, or if its key has a component
            // type that params has no configuration for. Otherwise it is deleted. Example: a key
            // whose component type is absent from params survives even though the new map omits
            // it, while a key with no component type that the new map lacks is deleted.
            if (!((e.getKey().hasComponentType() && !params.hasComponentTypeConfiguration(e.getKey().getComponentType())) || configuration
                    .containsKey(e.getKey()))) {
                // the new configuration does not contain the old value
                getConfigurationDAO().delete(e.getValue());
            }
        }

        // for each property, either update it in the database, or create a new
        // one
        for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : configuration.entrySet()) {
            QualifiedConfigurationParameter parameter = e.getValue();
            QualifiedConfigurationParameter existingParam = existingConfiguration.get(e.getKey());
            // A parameter already stored takes the new values and is saved itself, rather than the
            // submitted object, so the stored parameter object for that key is reused.
            if (existingParam != null) {
                existingParam.setValues(parameter.getValues());
                getConfigurationDAO().saveOrUpdate(existingParam);
            } else {
                // Keys not stored yet are saved as the submitted parameter object.
                getConfigurationDAO().saveOrUpdate(parameter);
            }
        }
    }
}
