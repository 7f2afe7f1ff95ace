/*
 * A web-layer view of one node component that keeps its settings in a map of qualified
 * configuration parameters and falls back to a default configuration when a key has no entry
 * there. Lookups go through a private index from plain parameter keys to the qualified keys in the
 * map. setConfigurationMap rebuilds that index, and createQualifiedKey extends it when a parameter
 * is first added. Typed getters and setters for polling, thread count and logging read and write
 * single-valued parameters, calling checkRange or checkLength first. start and stop only record a
 * requested activity status, which getRequestedActivityStatus and isStopped combine with the
 * owning node's activity and heartbeat status to give a display state.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.node.manager.HeartbeatStatus;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class NodeComponentViewImpl extends NodeComponentModelImpl implements NodeComponentView {
    private String description;
    private Configuration defaultConfiguration;
    private QualifiedConfigurationParameterMap configuration;
    /**
     * Index from each plain key to the qualified key that holds it in configuration. It must agree
     * with the map, or key-based reads and writes miss entries that are really there.
     */
    private final HashMap<ConfigurationParameterKey, QualifiedConfigurationParameterKey> keyMap;
    
    public NodeComponentViewImpl() {
        super();
        // A new component's own status is STOPPED. With no ACTIVITY_STATUS parameter the request
        // defaults to STARTED, so a fresh component on a live running node reads as "STARTING".
        super.setActivityStatus(ActivityStatus.STOPPED);
        keyMap = new HashMap<ConfigurationParameterKey, QualifiedConfigurationParameterKey>();
        // Starts with an empty map so reads and adds work before setConfigurationMap is called;
        // the empty keyMap matches it.
        configuration = new QualifiedConfigurationParameterMap();
    }
    
    public NodeComponentViewImpl(NodeView node) {
        this();
        this.setNode(node);
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public void setDescription(String description) {
        // Length is checked against a maximum of 200 with no minimum, before the field is
        // assigned.
        checkLength("Description", description, null, 200);
        this.description = description;
    }
    
    public Configuration getDefaultConfiguration() {
        return defaultConfiguration;
    }
    
    @Override
    public void setDefaultConfiguration(Configuration defaultConfiguration) {
        this.defaultConfiguration = defaultConfiguration;
    }
    
    @Override
    public QualifiedConfigurationParameterMap getConfigurationMap() {
        return configuration;
    }
    
    @Override
    public Long getNodeId() {
        // Delegates only when a node is attached; otherwise it returns null, and
        // createQualifiedKey then stores that null as the node id of new keys.
        if (getNode() != null) {
            return super.getNodeId();
        }
        return null;
    }
    
    @Override
    public void setConfigurationMap(QualifiedConfigurationParameterMap configuration) {
        // The caller's map is kept by reference, not copied, and the index is rebuilt from it at
        // once. A null map makes buildKeyMap throw NullPointerException.
        this.configuration = configuration;
        buildKeyMap();
    }
    
    private void buildKeyMap() {
        keyMap.clear();
        // If two qualified keys in the map share one plain key, the one iterated last wins and the
        // other becomes unreachable through the key-based methods.
        for (QualifiedConfigurationParameterKey key : configuration.keySet()) {
            keyMap.put(key.getParameterKey(), key);
        }
    }
    
    protected QualifiedConfigurationParameterKey getQualifiedKey(ConfigurationParameterKey key) {
        return keyMap.get(key);
    }
    
    /**
     * Registers the new key in keyMap but does not add anything to the configuration map; the
     * caller must still store a parameter under it, as addValue and addValues do through
     * setParameter. Node id and type are captured at the moment of the call.
     */
    protected QualifiedConfigurationParameterKey createQualifiedKey(ConfigurationParameterKey key) {
        QualifiedConfigurationParameterKey qualKey = new QualifiedConfigurationParameterKey();
        qualKey.setNodeId(this.getNodeId());
        qualKey.setComponentType(this.getType());
        qualKey.setParameterKey(key);
        keyMap.put(key, qualKey);
        return qualKey;
    }
    
    /**
     * The component's own map is checked first, then the default configuration. An entry in the
     * map hides the default even if its values differ; for example, a stored "5" beats a default
     * "10".
     */
    public ConfigurationParameter getConfigurationParameter(ConfigurationParameterKey key) {
        QualifiedConfigurationParameter qualifiedParam = getQualifiedConfigurationParameter(key);
        if (qualifiedParam != null) {
            return qualifiedParam.getUnqualifiedParameter();
        }
        ConfigurationParameter defaultParam = getDefaultConfigurationParameter(key);
        if (defaultParam != null) {
            return defaultParam;
        }
        return null;
    }
    
    public QualifiedConfigurationParameter getQualifiedConfigurationParameter(ConfigurationParameterKey key) {
        // A key missing from keyMap yields null without consulting the map, even if the map holds
        // a matching entry that was put there directly.
        QualifiedConfigurationParameterKey qk = getQualifiedKey(key);
        if (qk != null) {
            return getConfigurationMap().get(qk);
        }
        return null;
    }
    
    public ConfigurationParameter getDefaultConfigurationParameter(ConfigurationParameterKey key) {
        if (getDefaultConfiguration() != null) {
            return getDefaultConfiguration().get(key);
        }
        return null;
    }
    
    public String getConfigurationParameterValue(ConfigurationParameterKey key) {
        return getStringValue(key);
    }
    
    /**
     * A missing parameter gives "" rather than null, which is why callers test for emptiness
     * instead of null.
     */
    public String getStringValue(ConfigurationParameterKey key) {
        ConfigurationParameter param = getConfigurationParameter(key);
        if (param == null) {
            return "";
        } else {
            return param.getValue();
        }
    }
    
    /**
     * Absent parameters give null. How a stored non-numeric value converts is left to
     * ConfigurationParameter.
     */
    public Integer getIntValue(ConfigurationParameterKey key) {
        ConfigurationParameter param = getConfigurationParameter(key);
        if (param == null) {
            return null;
        } else {
            return param.getIntValue();
        }
    }
    
    public Long getLongValue(ConfigurationParameterKey key) {
        ConfigurationParameter param = getConfigurationParameter(key);
        if (param == null) {
            return null;
        } else {
            return param.getLongValue();
        }
    }
    
    public Boolean getBooleanValue(ConfigurationParameterKey key) {
        ConfigurationParameter param = getConfigurationParameter(key);
        if (param == null) {
            return null;
        } else {
            return param.getBooleanValue();
        }
    }
    
    /**
     * When no parameter exists, a fresh empty list is returned instead of null.
     */
    public List<String> getConfigurationParameterValues(ConfigurationParameterKey key) {
        ConfigurationParameter param = getConfigurationParameter(key);
        if (param == null) {
            return new ArrayList<String>();
        } else {
            return param.getValues();
        }
    }
    
    public void setConfigurationParameterValue(ConfigurationParameterKey key, String value) {
          // A null or empty value is ignored, so the existing value, or the default, stays in
          // force. Use setOrPurgeConfigurationParameterValue to clear.
          if (!StringUtility.isEmptyString(value)) {
              QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
              if (param != null) {
                  // Only the first value is replaced and any later values remain. This expects the
                  // existing parameter to hold at least one value, since set(0) on an empty list
                  // throws IndexOutOfBoundsException.
                  param.getValues().set(0, value);
              } else {
                  addValue(key, value);
              }
          }
    }
    
    public void setOrPurgeConfigurationParameterValue(ConfigurationParameterKey key, String value) {
          if (!StringUtility.isEmptyString(value)) {
              QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
              if (param != null) {
                  param.getValues().set(0, value);
              } else {
                  addValue(key, value);
              }
          } else {
              // An empty value removes the component's own entry, so reads fall back to the
              // default configuration again.
              purgeConfigurationParameterValues(key);
          }
    }
    
    /**
     * Appends to the existing values. For an unknown key it first creates the parameter and
     * registers its qualified key, so a repeated call grows the list, for example ["a"] then
     * ["a","b"].
     */
    public void addValue(ConfigurationParameterKey key, String value) {
        QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
        if (param == null) {
            param = new QualifiedConfigurationParameter();
            param.setKey(createQualifiedKey(key));
        }
        param.getValues().add(value);
        // Needed for a newly created parameter. For an existing one it stores the same object
        // under the same key again.
        setParameter(param);
    }
    
    public void setValues(ConfigurationParameterKey key, List<String> values) {
        QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
        if (param != null) {
            // The whole value list is replaced by the caller's list rather than merged into it.
            param.setValues(values);
        } else {
            addValues(key, values);
        }
    }
    
    public void addValues(ConfigurationParameterKey key, List<String> values) {
        QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);     
        if (param == null) {
            param = new QualifiedConfigurationParameter();
            param.setKey(createQualifiedKey(key));
        }
        param.getValues().addAll(values);
        setParameter(param);
    }
    
    public void purgeConfigurationParameterValues(ConfigurationParameterKey key) {
        // The keyMap entry is kept after removal, so later lookups find the key but get null from
        // the map. A later addValue then creates and registers a fresh qualified key. An
        // unregistered key passes null to remove.
        getConfigurationMap().remove(getQualifiedKey(key));
    }
    
    public void setParameter(QualifiedConfigurationParameter param) {
        // Stores under the parameter's own key without updating keyMap. A parameter whose key came
        // neither from createQualifiedKey nor from setConfigurationMap is invisible to the
        // key-based methods.
        getConfigurationMap().put(param.getKey(), param);
    }
    
    @Override
    public String getRequestedActivityStatus() {
        String requestedActivityStatusName = getStringValue(ConfigurationParameterKey.ACTIVITY_STATUS);
        // Without a stored request the component is treated as asked to start.
        ActivityStatus requestedActivityStatus = ActivityStatus.STARTED;

        if (!StringUtility.isEmptyString(requestedActivityStatusName)) {
            // valueOf needs the exact enum constant name, so the name written by
            // setRequestedActivityStatus must match a constant, or this throws
            // IllegalArgumentException.
            requestedActivityStatus = ActivityStatus.valueOf(requestedActivityStatusName);
        }

        // Node checks come first and need an attached node. A node that is started or failed but
        // whose heartbeat is not alive shows its heartbeat status name, whatever was requested.
        if (getNode().getActivityStatus().isStarted() &&
                !getNode().getHeartbeatStatus().isAlive()) {
            return getNode().getHeartbeatStatus().getName();
        }

        if (getNode().getActivityStatus().isFailed() &&
                !getNode().getHeartbeatStatus().isAlive()) {
            return getNode().getHeartbeatStatus().getName();
        }

        // On a stopped or failed node with a live heartbeat, only the request is shown, as "START"
        // or "STOP".
        if (getNode().getActivityStatus().isStopped()
                || getNode().getActivityStatus().isFailed()) {
            if (requestedActivityStatus.equals(ActivityStatus.STARTED)) {
                return "START";
            } else {
                return "STOP";
            }
        }

        // Otherwise the component's own status is paired with the request. Own STOPPED with
        // request STARTED gives "STARTING". Own STARTED with no stored request gives "RUNNING".
        // Own STARTED with request STOPPED gives "STOPPING". Every other pair gives "STOP".
        ActivityStatus currentActivityStatus = getActivityStatus();
        if (currentActivityStatus.equals(ActivityStatus.STOPPED) &&
                requestedActivityStatus.equals(ActivityStatus.STARTED)) {
            return "STARTING";
        } else if (currentActivityStatus.equals(ActivityStatus.STARTED) &&
                requestedActivityStatus.equals(ActivityStatus.STARTED)) {
            return "RUNNING";
        } else if (currentActivityStatus.equals(ActivityStatus.STARTED) &&
                requestedActivityStatus.equals(ActivityStatus.STOPPED)) {
            return "STOPPING";
        } else {
        	return "STOP";
        }
    }

    private void setRequestedActivityStatus(ActivityStatus activityStatus) {
        // Only records the request as a parameter. The component's own activity status is not
        // changed here.
        setConfigurationParameterValue(ConfigurationParameterKey.ACTIVITY_STATUS, activityStatus.getName());
    }
    
    public Integer getNotificationPollingInterval() {
        return getIntValue(ConfigurationParameterKey.DE_WORK_REQUEST_FEQUENCY);
    }
    
    public void setNotificationPollingInterval(Integer notificationPollingInterval) {
        // Minimum 10, no maximum. A null interval is written as "", which
        // setConfigurationParameterValue ignores, so null leaves the stored value unchanged
        // instead of clearing it.
        checkRange("Notification Polling Interval", notificationPollingInterval, 10, null);
        setConfigurationParameterValue(ConfigurationParameterKey.DE_WORK_REQUEST_FEQUENCY,
                notificationPollingInterval != null ? notificationPollingInterval.toString() : "");
    }
    
    /**
     * @return the maximum thread count
     */
    @Override
    public Integer getMaximumThreadCount() {
        return getIntValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
    }

    /**
     * @param threadCount the maximum thread count
     */
    @Override
    public void setMaximumThreadCount(Integer threadCount) {
        // Minimum 1, no maximum. As with the polling interval, null keeps the current value.
        checkRange("Concurrent Thread Count", threadCount, 1, null);
        setConfigurationParameterValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, 
                threadCount != null ? threadCount.toString() : "");
    }
    
    /**
     * @return file logging enabled
     */
    @Override
    public boolean isFileLoggingEnabled() {
        Boolean result = getBooleanValue(ConfigurationParameterKey.LM_LOG_TO_FILE);
        // A missing parameter and a false value both report logging as disabled.
        if (result != null && result.booleanValue()) {
            return true;
        }
        return false;
    }
    
    /**
     * @param enabled whether file logging is enabled
     */
    @Override
    public void setFileLoggingEnabled(boolean enabled) {
        // Always writes "true" or "false", never empty, so the write is never skipped.
        setConfigurationParameterValue(ConfigurationParameterKey.LM_LOG_TO_FILE, Boolean.toString(enabled));
    }
    
    /**
     * @return the path of the log file directory, empty for default
     */
    public String getLogDirectory() {
        return this.getStringValue(ConfigurationParameterKey.LM_LOG_DIRECTORY);
    }
    
    /**
     * @param directory the log directory, null for default
     */
    public void setLogDirectory(String directory) {
        // An empty or null directory removes the entry so the default applies, unlike the
        // thread-count setter, which keeps the old value.
        if (!StringUtility.isEmptyString(directory)) {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_LOG_DIRECTORY, directory);
        } else {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_LOG_DIRECTORY);
        }
    }
    
    /**
     * @return the maximum size of a log file, null for default
     */
    public Integer getLogFileMaxSize() {
        return getIntValue(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
    }
    
    /**
     * @param size the maximum file size, null for default
     */
    public void setLogFileMaxSize(Integer size) {
        // Minimum 1. Null purges the entry so the default size applies.
        checkRange("Max Log File Size", size, 1, null);
        if (size != null) {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_MAX_FILE_SIZE, size.toString());
        } else {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_MAX_FILE_SIZE);
        }
    }
    
    /**
     * @return the number of log file backups, null for default
     */
    public Integer getLogFileBackups() {
        return this.getIntValue(ConfigurationParameterKey.LM_NUM_BACKUPS);
    }

    /**
     * @param backups the number of log file backups, null for default
     */
    public void setLogFileBackups(Integer backups) {
        // Zero backups is allowed; null purges the entry.
        checkRange("Number Of Backups", backups, 0, null);
        if (backups != null) {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_NUM_BACKUPS, backups.toString());
        } else {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_NUM_BACKUPS);
        }
    }
    
    /**
     * @return the log level, or empty for default
     */
    public String getLogLevel() {
        return getStringValue(ConfigurationParameterKey.LM_LOG_LEVEL);
    }

    /**
     * @param logLevel the log level, null for default
     */
    public void setLogLevel(String logLevel) {
        if (!StringUtility.isEmptyString(logLevel)) {
            setConfigurationParameterValue(ConfigurationParameterKey.LM_LOG_LEVEL, logLevel);
        } else {
            purgeConfigurationParameterValues(ConfigurationParameterKey.LM_LOG_LEVEL);
        }
    }
    
    @Override
    public void start() {
        this.setRequestedActivityStatus(ActivityStatus.STARTED);
    }
    
    @Override
    public boolean isStarted() {
        return getActivityStatus().isStarted();
    }
    
    @Override
    public void stop() {
        this.setRequestedActivityStatus(ActivityStatus.STOPPED);
    }
    
    @Override
    public boolean isStopped() {
        // Checked in order. A started node whose heartbeat is UNREACHABLE counts as stopped, and
        // so does a stopped or failed node. While the node is not stopped and the display state is
        // "STARTING", the component is not stopped even though its own status is STOPPED.
        // Otherwise its own status decides.
        if (getNode().getActivityStatus().isStarted() &&
                getNode().getHeartbeatStatus() == HeartbeatStatus.UNREACHABLE) {
            return true;
        } else if (getNode().getActivityStatus().isStopped() ||
                getNode().getActivityStatus().isFailed()) {
            return true;
        } else if (!getNode().isStopped() && getRequestedActivityStatus().equals("STARTING")) {
            return false;
        } else {
            return getActivityStatus().isStopped();
        }
    }
    
    public static NodeComponentView createNodeComponent(String type) {
        // valueOf throws IllegalArgumentException for a name that matches no ComponentType
        // constant.
        return createNodeComponent(ComponentType.valueOf(type));
    }
    
    public static NodeComponentView createNodeComponent(ComponentType type) {
        // Component types with no case here give null, and a null type throws NullPointerException
        // at the switch.
        switch (type) {
        case NODE_MANAGER:
            return new NodeManagerViewImpl();
        case NOTIFICATION_RESOLUTION_ENGINE:
            return new NotificationResolutionEngineViewImpl();
        case NOTIFICATION_DISPATCHER:
            return new NotificationDispatcherViewImpl();
        case SMTP_DEVICE_ENGINE:
            return new EmailDeviceEngineViewImpl();
        case MAPI_DEVICE_ENGINE:
            return new MapiDeviceEngineViewImpl();
        case SNPP_DEVICE_ENGINE:
            return new SnppDeviceEngineViewImpl();
        case TAP_DEVICE_ENGINE:
            return new TapDeviceEngineViewImpl();
        case TAPL_DEVICE_ENGINE:
            return new TaplDeviceEngineViewImpl();
        case WCTP_DEVICE_ENGINE:
            return new WctpDeviceEngineViewImpl();
        case PHONE_DEVICE_ENGINE:
            return new PhoneDeviceEngineViewImpl();
        case GSM_DEVICE_ENGINE:
            return new GsmDeviceEngineViewImpl();
        case SMPP_DEVICE_ENGINE:
            return new SmppDeviceEngineViewImpl();
        case PUCP_DEVICE_ENGINE:
            return new PucpDeviceEngineViewImpl();
        case SUCP_DEVICE_ENGINE:
            return new SucpDeviceEngineViewImpl();
        case JABBER_DEVICE_ENGINE:
            return new JabberDeviceEngineViewImpl();
        case GENERIC_DEVICE_ENGINE:
            return new GenericDeviceEngineViewImpl();
        case DTMF_DEVICE_ENGINE:
            return new DtmfDeviceEngineViewImpl();
        case VDEVICE_DEVICE_ENGINE:
            return new VirtualDeviceEngineViewImpl();
        case NOTES_DEVICE_ENGINE:
            return new NotesDeviceEngineViewImpl();
        case SIP_DEVICE_ENGINE:
            return new SipDeviceEngineViewImpl();
        case BES_DEVICE_ENGINE:
            return new BESDeviceEngineViewImpl();
        case HUB:
            return new HubViewImpl();
        case HEALTH_MONITOR:
            return new HealthMonitorViewImpl();
        case NOTIFICATION_RSP_PROCESSOR:
            return new NotificationResponseProcessorViewImpl();
        default:
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] { getName(), getType() } );
    }
    
    /**
     * Compares by name, then by type name.
     */
    @Override
    public int compareTo(Object o) {
        // Non-NodeComponentModelImpl arguments throw ClassCastException. Names compare first, then
        // type names. For example, "a"/HUB against "a"/HEALTH_MONITOR has equal names, then 'U'
        // sorts after 'E', so the result is positive.
        NodeComponentModelImpl nodeComponentImpl = (NodeComponentModelImpl)o;
        int comparison = this.getName().compareTo(nodeComponentImpl.getName());
        if (comparison == 0) {
            comparison = this.getType().name().compareTo(nodeComponentImpl.getType().name());
        }
        
        return comparison;
    }
}
