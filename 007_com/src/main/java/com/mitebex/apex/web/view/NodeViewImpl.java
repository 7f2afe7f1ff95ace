/*
 * Keeps a node's settings in a QualifiedConfigurationParameterMap, with keyMap indexing plain
 * parameter keys to the qualified keys in that map so each lookup is one hash probe.
 * setConfigurationMap rebuilds the index and addValue extends it. setConfigurationParameterValue,
 * setRequestedActivityStatus, stop and addDefaultPhoneClass all write through these two. Component
 * views are stored one per component type and merged only when getAllConfiguration is called.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.foundation.utility.StringUtility;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;

/**
 * Base of the node views. Node level settings live in the node's own configuration map (keys
 * with the node id and no component type); the component views added to the node keep their
 * own maps, and getAllConfiguration merges all of them.
 */
public abstract class NodeViewImpl extends NodeImpl implements NodeView {

	private static final String DEFAULT_PHONE_CLASS_NAME = "Virtual Phone Class";
	private static final String DEFAULT_PHONE_CLASS_DESCRIPTION = "Phone class used for device engines running in virtual phone mode.";
	private static final String DEFAULT_PHONE_CLASS_COUNTRY_CODE = "US";
	private static final String DEFAULT_PHONE_CLASS_AREA_CODE = "000";
	private static final String DEFAULT_PHONE_CLASS_DIALING_METHOD = "n";

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private Configuration defaultConfiguration;
	private QualifiedConfigurationParameterMap configuration;
	/**
	 * Must match the keys of configuration. setConfigurationMap and addValue keep it in step, but
	 * changing the map returned by getConfigurationMap directly leaves the index stale.
	 */
	private final HashMap<ConfigurationParameterKey, QualifiedConfigurationParameterKey> keyMap;
	/**
	 * One view per component type: adding a second view of the same type replaces the first.
	 */
	private final HashMap<ComponentType, NodeComponentView> componentConfiguration;

	public NodeViewImpl() {
		super();
		keyMap = new HashMap<ConfigurationParameterKey, QualifiedConfigurationParameterKey>();
		componentConfiguration = new HashMap<ComponentType, NodeComponentView>();
		// Starts empty so that lookups and addValue work before setConfigurationMap is ever
		// called.
		configuration = new QualifiedConfigurationParameterMap();
	}

	public Configuration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	public void setDefaultConfiguration(Configuration defaultConfiguration) {
		this.defaultConfiguration = defaultConfiguration;
	}

	public QualifiedConfigurationParameterMap getConfigurationMap() {
		return configuration;
	}

	public void setConfigurationMap(QualifiedConfigurationParameterMap configuration) {
		this.configuration = configuration;
		// Cleared first so keys from the previous map cannot point into the new one; if two
		// qualified keys share a parameter key, the last one iterated wins.
		keyMap.clear();
		for (QualifiedConfigurationParameterKey key : configuration.keySet()) {
			keyMap.put(key.getParameterKey(), key);
		}
	}

	public void addComponentConfiguration(NodeComponentView component) {
		componentConfiguration.put(component.getType(), component);
	}

	/**
	 * A new map each time: the node's entries first, then those of each component view. The
	 * parameter objects are shared, not copied.
	 */
	public QualifiedConfigurationParameterMap getAllConfiguration() {
		QualifiedConfigurationParameterMap map = new QualifiedConfigurationParameterMap();
		map.putAll(configuration);
		// putAll overwrites equal keys, so a component entry replaces a node entry with the same
		// qualified key. Components are visited in HashMap order, which is not fixed.
		for (NodeComponentView component : componentConfiguration.values()) {
			map.putAll(component.getConfigurationMap());
		}
		return map;
	}

	public QualifiedConfigurationParameter getQualifiedConfigurationParameter(ConfigurationParameterKey key) {
		// A parameter key that is not indexed yields null rather than a new parameter.
		QualifiedConfigurationParameterKey qk = keyMap.get(key);
		if (qk != null) {
			return configuration.get(qk);
		}
		return null;
	}

	/**
	 * An empty value is ignored; an existing parameter has its first value replaced.
	 */
	public void setConfigurationParameterValue(ConfigurationParameterKey key, String value) {
		if (!StringUtility.isEmptyString(value)) {
			QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
			if (param != null) {
				// Only the first value changes: values [a, b] set to c become [c, b]. The
				// parameter must already hold a value, since set(0, ...) on an empty list throws
				// IndexOutOfBoundsException.
				param.getValues().set(0, value);
			} else {
				// With no parameter yet, addValue creates one that holds this as its only value.
				addValue(key, value);
			}
		}
	}

	public void addValue(ConfigurationParameterKey key, String value) {
		// Appends rather than replaces: calling it twice with x leaves the parameter holding x
		// twice.
		QualifiedConfigurationParameter param = getQualifiedConfigurationParameter(key);
		if (param == null) {
			QualifiedConfigurationParameterKey qualKey = new QualifiedConfigurationParameterKey();
			// The id is read now, so an id assigned to the node later is not reflected in this
			// key.
			qualKey.setNodeId(getId());
			qualKey.setParameterKey(key);
			keyMap.put(key, qualKey);
			param = new QualifiedConfigurationParameter();
			param.setKey(qualKey);
		}
		param.getValues().add(value);
		// Also runs for an existing parameter, storing it again under its own unchanged key.
		configuration.put(param.getKey(), param);
	}

	public void setRequestedActivityStatus(ActivityStatus activityStatus) {
		// The status's name is stored, not the enum; a null status throws NullPointerException at
		// getName.
		setConfigurationParameterValue(ConfigurationParameterKey.ACTIVITY_STATUS, activityStatus.getName());
	}

	public void stop() {
		setRequestedActivityStatus(ActivityStatus.STOPPED);
	}

	public void addDefaultPhoneClass() {
		// Any stored value, whatever its content, keeps the default from being added, so repeated
		// calls add it at most once.
		if (getQualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION) != null) {
			return;
		}
		PhoneClass phoneClass = new PhoneClass();
		phoneClass.setName(DEFAULT_PHONE_CLASS_NAME);
		phoneClass.setDescription(DEFAULT_PHONE_CLASS_DESCRIPTION);
		phoneClass.setCountryCode(DEFAULT_PHONE_CLASS_COUNTRY_CODE);
		phoneClass.setAreaCode(DEFAULT_PHONE_CLASS_AREA_CODE);
		phoneClass.setLocalDialingMethod(DEFAULT_PHONE_CLASS_DIALING_METHOD);
		phoneClass.setLongDistanceDialingMethod(DEFAULT_PHONE_CLASS_DIALING_METHOD);
		phoneClass.setInternationalDialingMethod(DEFAULT_PHONE_CLASS_DIALING_METHOD);
		// XStream serializes the PhoneClass to XML text, which becomes the parameter's value.
		addValue(ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION, new XStream().toXML(phoneClass));
	}

	/**
	 * Orders by name, then by id.
	 */
	public int compareTo(Object o) {
		// An argument that is not a NodeImpl throws ClassCastException, and a null argument throws
		// NullPointerException at getName.
		NodeImpl other = (NodeImpl) o;
		// A null name sorts as the empty string, so unnamed nodes come before named ones.
		String name = getName() == null ? "" : getName();
		String otherName = other.getName() == null ? "" : other.getName();
		int comparison = name.compareTo(otherName);
		if (comparison == 0) {
			// Equal names fall back to the id: two nodes named A with ids 7 and 3 sort 3 first,
			// then 7.
			comparison = Long.valueOf(getId()).compareTo(Long.valueOf(other.getId()));
		}
		return comparison;
	}
}
