/*
 * Configures a phone device engine through the inherited configuration accessors. One key holds
 * the default line class. Each stored value under another key becomes one PhoneLine when the lines
 * are read.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.PhoneLine;

import java.util.ArrayList;
import java.util.List;

/**
 * The view class to configure a phone device engine and its phone lines.
 */
public class PhoneDeviceEngineViewImpl extends NodeComponentViewImpl {

	public PhoneDeviceEngineViewImpl() {
		setType(ComponentType.PHONE_DEVICE_ENGINE);
	}

	/**
	 * The phone line class used by lines that name none; "" when unset.
	 */
	public String getDefaultPhoneLineClass() {
		return getStringValue(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS);
	}

	public void setDefaultPhoneLineClass(String phoneLineClass) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS, phoneLineClass);
	}

	/**
	 * The configured phone lines, one per stored line description, in stored order. Empty when
	 * no line is configured.
	 */
	public List<PhoneLine> getPhoneLines() {
		List<PhoneLine> lines = new ArrayList<PhoneLine>();
		// Each stored description is turned into a PhoneLine by its constructor. The list is built
		// fresh on every call, so adding to it or removing from it changes no stored
		// configuration.
		for (String description : getConfigurationParameterValues(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION)) {
			lines.add(new PhoneLine(description));
		}
		return lines;
	}
}
