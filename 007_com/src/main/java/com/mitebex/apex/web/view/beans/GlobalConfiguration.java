/*
 * Presents global settings and the settings of a fixed set of component types as one editable
 * bean. The map constructor loads the global defaults into globalConfiguration, creates one
 * NodeComponentView per type in CONFIG_TYPES with that type's defaults, and then builds keyMap
 * from the global keys. Global log and mail settings are read and written in globalConfiguration
 * through keyMap, which maps each plain ConfigurationParameterKey to its qualified key. Health
 * monitor and notification dispatcher settings are forwarded to the registered component views.
 * getAllConfiguration merges global and component maps back into one map.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.web.view.HealthMonitorViewImpl;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.NodeComponentViewImpl;
import com.mitebex.apex.web.view.NotificationDispatcherViewImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashMap;
import java.util.HashSet;

public class GlobalConfiguration extends TelviRoModelObject
{
    /**
     * Decides which component views configureNodeComponentTypes creates and what
     * hasComponentTypeConfiguration reports. Adding a type here adds a view for it on the next
     * map-based construction.
     */
    private static final HashSet<ComponentType> CONFIG_TYPES = new HashSet<ComponentType>();

    static
    {
        CONFIG_TYPES.add(ComponentType.HEALTH_MONITOR);
        CONFIG_TYPES.add(ComponentType.NOTIFICATION_DISPATCHER);
    }

    /**
     * Holds only global defaults; component parameters live in each component view's own map.
     * Replacing it through setGlobalConfiguration does not rebuild keyMap, so lookups keep the
     * keys indexed at construction.
     */
    private QualifiedConfigurationParameterMap           globalConfiguration;
    /**
     * Keyed by component type, so registering a second view of the same type replaces the first.
     */
    private final HashMap<ComponentType, NodeComponentView> componentConfiguration;
    /**
     * Index from plain key to qualified key. When two qualified keys in the global map share a
     * plain key, the one visited last in buildKeyMap wins.
     */
    private final HashMap<ConfigurationParameterKey, QualifiedConfigurationParameterKey> keyMap = new HashMap<ConfigurationParameterKey,
            QualifiedConfigurationParameterKey>();

    /**
     * Leaves globalConfiguration null and registers no component views, so every health monitor
     * and dispatcher accessor throws until views are added.
     */
    public GlobalConfiguration(){
        componentConfiguration = new HashMap<ComponentType, NodeComponentView>();
    }

    public GlobalConfiguration(QualifiedConfigurationParameterMap allParameters)
    {
        // The no-arg constructor must run first so componentConfiguration exists before
        // setConfiguration registers views in it.
        this();
        this.setConfiguration(allParameters);
    }

    public QualifiedConfigurationParameterMap getGlobalConfiguration()
    {
        return globalConfiguration;
    }

    public void setGlobalConfiguration(QualifiedConfigurationParameterMap configuration)
    {
        globalConfiguration = configuration;
    }

    public Integer getLogFileMaxSize()
    {
        // Returns null when the parameter is absent, not zero.
        return getIntValue(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
    }

    public void setLogFileMaxSize(Integer size)
    {
        // The check runs before the map is touched. The bounds passed are 1 and none.
        checkRange("Max File Size", size, 1, null);

        // A null size removes the parameter from the global map and from every component map
        // instead of storing an empty value.
        if(size != null)
        {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_MAX_FILE_SIZE, size.toString());
        }
        else
        {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
        }
    }

    public Integer getLogFileBackups()
    {
        return getIntValue(ConfigurationParameterKey.LM_NUM_BACKUPS);
    }

    public void setLogFileBackups(Integer backups)
    {
        // The lower bound here is 0, so zero backups passes the check, while the maximum file size
        // above starts at 1.
        checkRange("Number Of Backups", backups, 0, null);

        if(backups != null)
        {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_NUM_BACKUPS, backups.toString());
        }
        else
        {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_NUM_BACKUPS);
        }
    }

    public String getLogLevel(){
        // Returns an empty string when the parameter is absent, whereas the Integer getters return
        // null.
        return getStringValue(ConfigurationParameterKey.LM_LOG_LEVEL);
    }

    public void setLogLevel(String logLevel){
        // There is no explicit null branch here. setConfigurationParameterValue purges the
        // parameter whenever StringUtility reports the value empty.
        setConfigurationParameterValue(ConfigurationParameterKey.LM_LOG_LEVEL, logLevel);
    }

    public String getGlobalMailSender()
    {
        return getStringValue(ConfigurationParameterKey.GLOBAL_MAIL_SENDER);
    }

    public void setGlobalMailSender(String GlobalMailSender)
    {
        if(GlobalMailSender != null)
        {
            setConfigurationParameterValue(ConfigurationParameterKey.GLOBAL_MAIL_SENDER, GlobalMailSender);
        }
        else
        {
            purgeConfigurationParameterValues(ConfigurationParameterKey.GLOBAL_MAIL_SENDER);
        }
    }

    public Integer getGlobalMailPort()
    {
        return getIntValue(ConfigurationParameterKey.GLOBAL_MAIL_PORT);
    }

    public void setGlobalMailPort(Integer GlobalMailPort)
    {
        if(GlobalMailPort != null)
        {
            // The port is stored as decimal text, so 25 is kept as "25" and read back through
            // getIntValue.
            setConfigurationParameterValue(ConfigurationParameterKey.GLOBAL_MAIL_PORT, GlobalMailPort.toString());
        }
        else
        {
            purgeConfigurationParameterValues(ConfigurationParameterKey.GLOBAL_MAIL_PORT);
        }
    }

    public String getGlobalMailHost()
    {
        return getStringValue(ConfigurationParameterKey.GLOBAL_MAIL_HOST);
    }

    public void setGlobalMailHost(String GlobalMailHost)
    {
        if(GlobalMailHost != null)
        {
            setConfigurationParameterValue(ConfigurationParameterKey.GLOBAL_MAIL_HOST, GlobalMailHost);
        }
        else
        {
            purgeConfigurationParameterValues(ConfigurationParameterKey.GLOBAL_MAIL_HOST);
        }
    }

    public Long getHealthMonitorIAHeartbeatFailureThreshold()
    {
        // Every health monitor accessor delegates to the component view registered under
        // HEALTH_MONITOR and throws TelviRoIncompleteInitializationException when none is
        // registered, as after the no-arg constructor.
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorIAHeartbeatFailureThreshold();
        }
    }

    public void setHealthMonitorIAHeartbeatFailureThreshold(Long threshold)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorIAHeartbeatFailureThreshold(threshold);
        }
    }

    public Long getServiceProviderFailureThreshold()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getServiceProviderFailureThreshold();
        }
    }

    public void setServiceProviderFailureThreshold(Long threshold)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setServiceProviderFailureThreshold(threshold);
        }
    }

    public Long getServiceProviderFailureCheckPeriod()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getServiceProviderFailureCheckPeriod();
        }
    }

    public void setServiceProviderFailureCheckPeriod(Long checkPeriod)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setServiceProviderFailureCheckPeriod(checkPeriod);
        }
    }

    public Long getServiceProviderFailureSuppressionPeriod()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getServiceProviderFailureSuppressionPeriod();
        }
    }

    public void setServiceProviderFailureSuppressionPeriod(Long suppressionPeriod)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setServiceProviderFailureSuppressionPeriod(suppressionPeriod);
        }
    }

    public Boolean getEnableServiceProviderNotifications()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getEnableServiceProviderNotifications();
        }
    }

    public void setEnableServiceProviderNotifications(Boolean enable)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setEnableServiceProviderNotifications(enable);
        }
    }

    public Long getNotificationProcessingTimeout()
    {
        NotificationDispatcherViewImpl dispatcher = getNotificationDispatcherView();
        if(dispatcher == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected notification dispatcher configuration");
        }
        else
        {
            return dispatcher.getNotificationProcessingTimeout();
        }
    }

    public void setNotificationProcessingTimeout(Long timeout)
    {
        // The range is checked before the dispatcher lookup. new Long(1) gives a Long lower bound
        // that matches the argument type.
        checkRange("Notification Processing Timeout", timeout, new Long(1), null);

        NotificationDispatcherViewImpl dispatcher = getNotificationDispatcherView();
        if(dispatcher == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected notification dispatcher configuration");
        }
        else
        {
            dispatcher.setNotificationProcessingTimeout(timeout);
        }
    }

    public String getHealthMonitorMailSender()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorMailSender();
        }
    }

    public void setHealthMonitorMailSender(String healthMonitorMailSender)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorMailSender(healthMonitorMailSender);
        }
    }

    public String getHealthMonitorMailHost()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorMailHost();
        }
    }

    public void setHealthMonitorMailHost(String healthMonitorMailHost)
    {
        // The length is checked against a maximum of 100 before the host is forwarded to the
        // health monitor view.
        checkLength("Health Monitor Mail Host", healthMonitorMailHost, null, 100);
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorMailHost(healthMonitorMailHost);
        }
    }

    public Integer getHealthMonitorMailPort()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorMailPort();
        }
    }

    public void setHealthMonitorMailPort(Integer healthMonitorMailPort)
    {
        // The bounds 1 to 65535 are the valid TCP port range. The check runs before the health
        // monitor lookup.
        checkRange("Health Monitor Mail Port", healthMonitorMailPort, 1, 65535);
        
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorMailPort(healthMonitorMailPort);
        }
    }

    public String getHealthMonitorMailRecipient()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorMailRecipient();
        }
    }

    public void setHealthMonitorMailRecipient(String healthMonitorMailRecipient)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorMailRecipient(healthMonitorMailRecipient);
        }
    }

    public String getHealthMonitorNotificationTarget()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorNotificationTarget();
        }
    }

    public void setHealthMonitorNotificationTarget(String healthMonitorNotificationTarget)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorNotificationTarget(healthMonitorNotificationTarget);
        }
    }
    public String getHealthMonitorExecutable()
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            return healthMonitor.getHealthMonitorExecutable();
        }
    }

    public void setHealthMonitorExecutable(String healthMonitorExecutable)
    {
        HealthMonitorViewImpl healthMonitor = getHealthMonitorView();
        if(healthMonitor == null)
        {
            throw new TelviRoIncompleteInitializationException("missing expected health monitor configuration");
        }
        else
        {
            healthMonitor.setHealthMonitorExecutable(healthMonitorExecutable);
        }
    }

    /**
     * Must run after globalConfiguration is set, because it iterates its key set. Only global keys
     * are indexed here; component keys enter keyMap only when they equal a global one.
     */
    private void buildKeyMap(){
        keyMap.clear();
        for(QualifiedConfigurationParameterKey key : globalConfiguration.keySet()){
            keyMap.put(key.getParameterKey(), key);
        }
    }

    private QualifiedConfigurationParameterKey getQualifiedKey(ConfigurationParameterKey key){
        return keyMap.get(key);
    }

    /**
     * The new key carries only the plain parameter key. It is registered in keyMap right away so
     * that later getters find the parameter that addValue inserts.
     */
    private QualifiedConfigurationParameterKey createQualifiedKey(ConfigurationParameterKey key){
        QualifiedConfigurationParameterKey qualKey =
                new QualifiedConfigurationParameterKey();
        qualKey.setParameterKey(key);
        keyMap.put(key, qualKey);
        return qualKey;
    }

    /**
     * Returns null for a key that was never mapped, without reading globalConfiguration.
     */
    private QualifiedConfigurationParameter getConfigurationParameter(ConfigurationParameterKey key){
        QualifiedConfigurationParameterKey qk = getQualifiedKey(key);
        if(qk == null){
            return null;
        }
        return getGlobalConfiguration().get(qk);
    }

    private String getStringValue(ConfigurationParameterKey key){
        QualifiedConfigurationParameter param =
                getConfigurationParameter(key);
        if(param == null){
            return "";
        }
        // Reads the value through the unqualified parameter wrapped by the qualified one.
        return param.getUnqualifiedParameter().getValue();
    }

    private Integer getIntValue(ConfigurationParameterKey key){
        QualifiedConfigurationParameter param =
                getConfigurationParameter(key);
        if(param == null){
            return null;
        }
        return param.getUnqualifiedParameter().getIntValue();
    }

    private void setConfigurationParameterValue(ConfigurationParameterKey key, String value)
    {
        // Null or empty values are routed to a purge, so no setter stores an empty parameter.
        if(!StringUtility.isEmptyString(value))
        {
            QualifiedConfigurationParameter param = getConfigurationParameter(key);
            if(param != null)
            {
                // Only the first value is overwritten and any further values stay, so an existing
                // parameter must hold at least one value. Example: values ["10","20"] set to "5"
                // become ["5","20"].
                param.getValues().set(0, value);
            }
            else
            {
                // Reached when keyMap has no key or the global map no longer holds the parameter,
                // for instance after a purge.
                addValue(key, value);
            }
        }
        else
        {
            purgeConfigurationParameterValues(key);
        }
    }

    private void addValue(ConfigurationParameterKey key, String value)
    {
        // This repeats the lookup. When called from setConfigurationParameterValue it finds
        // nothing, so a new parameter with a fresh qualified key is built.
        QualifiedConfigurationParameter param = getConfigurationParameter(key);
        if(param == null)
        {
            param = new QualifiedConfigurationParameter();
            param.setKey(createQualifiedKey(key));
        }
        // For a new parameter the value becomes the only entry, at index 0, which is the slot a
        // later update overwrites.
        param.getValues().add(value);
        setParameter(param);
    }

    private void purgeConfigurationParameterValues(ConfigurationParameterKey key){
        // Removing from the component maps as well keeps a purged value from reappearing through
        // getAllConfiguration. The keyMap entry stays, and the next add replaces it with a new
        // qualified key.
        getGlobalConfiguration().remove(getQualifiedKey(key));
        for(NodeComponentView component : componentConfiguration.values()){
            component.getConfigurationMap().remove(getQualifiedKey(key));
        }
    }

    private void setParameter(QualifiedConfigurationParameter param)
    {
        getGlobalConfiguration().put(param.getKey(), param);
    }

    /**
     * Returns null when no view of that type is registered.
     */
    public NodeComponentView getComponentConfiguration(ComponentType type){
        return componentConfiguration.get(type);
    }

    /**
     * The view's own getType decides the slot, so any view of an existing type replaces the
     * earlier one.
     */
    public void addComponentConfiguration(NodeComponentView component){
        componentConfiguration.put(component.getType(), component);
    }

    /**
     * Builds a new map on every call: global entries first, then each component map, where a later
     * putAll overwrites equal keys. If the global map and the health monitor map share a qualified
     * key, the health monitor value is returned. HashMap order decides between two components that
     * share a key.
     */
    public QualifiedConfigurationParameterMap getAllConfiguration()
    {
        QualifiedConfigurationParameterMap map =  new QualifiedConfigurationParameterMap();
        map.putAll(globalConfiguration);
        for(NodeComponentView component : componentConfiguration.values()){
            map.putAll(component.getConfigurationMap());
        }
        return map;
    }

    /**
     * Answers from CONFIG_TYPES alone, not from whether a view is actually registered.
     */
    public boolean hasComponentTypeConfiguration(ComponentType type){
        return CONFIG_TYPES.contains(type);
    }

    protected HealthMonitorViewImpl getHealthMonitorView()
    {
        // Returns null when no view is registered. A view of another class stored under this type
        // would fail the cast.
        return (HealthMonitorViewImpl)componentConfiguration.get(ComponentType.HEALTH_MONITOR);
    }

    protected NotificationDispatcherViewImpl getNotificationDispatcherView()
    {
        return (NotificationDispatcherViewImpl)componentConfiguration.get(ComponentType.NOTIFICATION_DISPATCHER);
    }

    private void setConfiguration(QualifiedConfigurationParameterMap allParameters)
    {
        QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults();
        // Only the global defaults go into globalConfiguration; the per-type defaults are handed
        // to the component views next.
        this.setGlobalConfiguration(defaults);
        this.configureNodeComponentTypes(allParameters);
        // Runs last, because it reads the globalConfiguration assigned above.
        buildKeyMap();
    }

    private void configureNodeComponentTypes(QualifiedConfigurationParameterMap allParameters)
    {
        for(ComponentType type : CONFIG_TYPES)
        {
            // Each type gets a fresh view seeded with that type's defaults from the same parameter
            // map.
            NodeComponentView component = NodeComponentViewImpl.createNodeComponent(type);
            QualifiedConfigurationParameterMap defaults = allParameters.getConfigurationMapDefaults(type);
            component.setConfigurationMap(defaults);
            this.addComponentConfiguration(component);
        }
    }
}
