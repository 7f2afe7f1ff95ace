/*
 * Holds the message handling options for a deployment: priority, expiration, voice mail option and
 * several flags. It converts them into a property map for sending. Defaults come either from fixed
 * system values or from a panel section. For a section, its items are first copied into the shared
 * static defaultValueMap, then read back under names suffixed with the section's panel id, and
 * finally the visible voice mail choices are collected. The visibility flags and the stored
 * scenario options are only held for callers.
 */
package com.quabelor.reb.client.deploy;

import com.mitebex.apex.model.messaging.DurationDisplayType;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.services.node.VoiceMailOptions;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.ListTextProperty;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.scenario.RebScenarioOptionHandling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionHandling implements Serializable {

	private static final long serialVersionUID = 5705823055008107011L;

	private boolean overrideDeviceRest;
	private boolean bypassPhoneIntro;
	private boolean requirePhonePassword;
	private String voiceOptions;
	private boolean escalationOverride;
	private String priority;
	private String expiration;
	private DurationDisplayType expirationUnit;
	private Set<VoiceMailOptions> possibleVoiceOptions = new HashSet<VoiceMailOptions>();
	/**
	 * Static, so one map is shared by every instance and only ever grows. Loading a section for
	 * the same panel id again overwrites matching keys, and older entries stay available to later
	 * lookups.
	 */
	private static Map<String, String> defaultValueMap = new HashMap<String, String>();
	/**
	 * None of the visibility flags are read by this class; they default to false and are set by
	 * callers.
	 */
	private boolean priorityVisible;
	private boolean expirationVisible;
	private boolean voiceOptionsVisible;
	private boolean overrideDeviceRestVisible;
	private boolean escalationOverrideVisible;
	private boolean bypassPhoneIntroVisible;
	private boolean requirePhonePasswordVisible;

	private RebScenarioOptionHandling storedOptionHandling;

	/**
	 * Constructor using the system default settings.
	 */
	public OptionHandling() {
		// Passing null selects the fixed system default branch.
		this(null);
	}

	/**
	 * Constructor to take in defaults from the given section. Property names are looked up as
	 * ":system:handling:" + property + panelId. A null section uses the system default settings.
	 * @param section
	 */
	public OptionHandling(PanelSection section) {
		// System defaults are medium priority, 3 hours, no phone password and the callback voice
		// option. The other flags stay false and possibleVoiceOptions stays empty.
		if (section == null) {
			// system default settings
			priority = NotificationPriority.MEDIUM.toPriority().getName();
			expiration = String.valueOf(3);
			expirationUnit = DurationDisplayType.HOURS;
			requirePhonePassword = false;
			voiceOptions = VoiceMailOptions.getEventValue(VoiceMailOptions.CALLBACK);
		} else {
			// Order matters: the shared map must be filled from the section before
			// populateDefaultValues reads it back.
			populateDefaultHandlingValueMap(section.getItems());
			populateDefaultValues(section);
			populatePossibleVoiceOptions(section);
		}
	}

	/**
	 * Map default property values from section items.
	 * @param sectionItems 
	 */
	public static Map<String, String> populateDefaultHandlingValueMap(List<PanelSectionItem> sectionItems) {
		// A null or empty list leaves the map unchanged and still returns it.
		if (sectionItems != null && sectionItems.size() > 0) {
			for (PanelSectionItem item : sectionItems) {
				// The cast assumes properties of this base type are ListTextProperty. If several
				// values are marked default, the last one wins. If none is, nothing is written,
				// and any earlier entry under that name remains.
				if (item.getProperty().getBaseType() == PropertyBaseType.LIST_TEXT_SINGLE_SELECT) {
					for (ListPossibleValue val : ((ListTextProperty) item.getProperty()).getPossibleValues()) {
						if (val.isDefault()) {
							defaultValueMap.put(item.getProperty().getName(), val.getValue());
						}
					}
				} else {
					// Every other property stores its default value as text under its own name.
					defaultValueMap.put(item.getProperty().getName(), item.getProperty().getDefaultValueAsString());
				}
			}
		}
		// Returns the shared static map itself, not a copy.
		return defaultValueMap;
	}

	/**
	 * Get a map of handling properties.
	 * 
	 * @return map of handling properties, always defined
	 */
	public Map<String, String> getOptionHandlingMap() {
		Map<String, String> map = new HashMap<String, String>();
		// The four flags are written only when a voice option is set. The voice option, priority
		// and duration keys are always present, possibly with null values.
		if (voiceOptions != null) {
			map.put("overrideDeviceRestrictions", String.valueOf(overrideDeviceRest));
			map.put("bypassPhoneIntro", String.valueOf(bypassPhoneIntro));
			map.put("requireAuthentication", String.valueOf(requirePhonePassword));
			map.put("escalationOverride", String.valueOf(escalationOverride));
		}
		map.put("voiceMailOptions", voiceOptions);
		map.put("xm_priority", priority);
		// Expiration must parse as an int and expirationUnit must be set. For example, "3" times a
		// multiplier of 3600 gives "10800".
		map.put("duration", String.valueOf(Integer.parseInt(expiration) * expirationUnit.getSecondsMultiplier()));
		return map;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Covers the option values only, not the visibility flags, the possible voice options or
		// the stored scenario options.
		StringBuilder result = new StringBuilder("\nOptionHandling: \n");
		result.append("overrideDeviceRest: ").append(overrideDeviceRest).append("\n");
		result.append("bypassPhoneIntro: ").append(bypassPhoneIntro).append("\n");
		result.append("requirePhonePassword: ").append(requirePhonePassword).append("\n");
		result.append("escalationOverride: ").append(escalationOverride).append("\n");
		result.append("priority: ").append(priority).append("\n");
		result.append("expiration: ").append(expiration).append("\n");
		result.append("expirationUnit: ").append(expirationUnit).append("\n");
		result.append("voiceOptions: ").append(voiceOptions).append("\n");
		return result.toString();
	}

	/**
	 * Populate default values from section items.
	 * @param section
	 */
	private void populateDefaultValues(PanelSection section) {
		//priority
		String priorityDefault = defaultValueMap.get(":system:handling:priority" + section.getMessagePanelId());
		// A missing entry falls back to the medium priority name, the same default as the
		// no-section constructor.
		priority = priorityDefault == null ? NotificationPriority.MEDIUM.toPriority().getName() : priorityDefault;
		//expiration, stored as "value|unit"
		String expirationDefault = defaultValueMap.get(":system:handling:duration" + section.getMessagePanelId());
		if (expirationDefault != null) {
			// The value must contain a pipe, otherwise substring(0, -1) throws. For example,
			// "5|hours" gives expiration "5", and the upper-cased "HOURS" selects the enum
			// constant by name.
			int pipeIndex = expirationDefault.indexOf("|");
			expiration = expirationDefault.substring(0, pipeIndex);
			expirationUnit = DurationDisplayType.valueOf(expirationDefault.substring(pipeIndex+1).toUpperCase());
		} else {
			expiration = String.valueOf(3);
			expirationUnit = DurationDisplayType.HOURS;
		}
		//requirePhonePassword
		String requirePhonePasswordDefault = defaultValueMap.get(":system:handling:requireAuthentication" + section.getMessagePanelId());
		// Boolean.valueOf yields true only for "true", ignoring case; any other text gives false.
		requirePhonePassword = requirePhonePasswordDefault == null ? false : Boolean.valueOf(requirePhonePasswordDefault);
		//voiceOptions
		String defaultVoiceOption = defaultValueMap.get(":system:handling:voiceMailOptions" + section.getMessagePanelId());
		// The stored text is used as-is, without checking it against VoiceMailOptions.
		voiceOptions = defaultVoiceOption == null ? VoiceMailOptions.getEventValue(VoiceMailOptions.CALLBACK) : defaultVoiceOption;
		//overrideDeviceRest
		String overrideDRDefault = defaultValueMap.get(":system:handling:overrideDeviceRestrictions" + section.getMessagePanelId());
		overrideDeviceRest = overrideDRDefault == null ? false : Boolean.valueOf(overrideDRDefault);
		//bypassPhoneIntro
		String bypassPhoneIntroDefault = defaultValueMap.get(":system:handling:bypassPhoneIntro" + section.getMessagePanelId());
		bypassPhoneIntro = bypassPhoneIntroDefault == null ? false : Boolean.valueOf(bypassPhoneIntroDefault);
		//escalationOverride
		String escalationOverrideDefault = defaultValueMap.get(":system:handling:escalationOverride" + section.getMessagePanelId());
		escalationOverride = escalationOverrideDefault == null ? false : Boolean.valueOf(escalationOverrideDefault);
	}

	/**
	 * Given the section item set possible VoiceMailOptions. Only sets options that are visible.
	 * @param section
	 */
	private void populatePossibleVoiceOptions(PanelSection section) {
		// Finds the voice mail item for this panel id; the first matching name wins.
		ListTextProperty voicemailOptions = null;
		for (PanelSectionItem item : section.getItems()) {
			if (item.getProperty().getName().equals(":system:handling:voiceMailOptions" + section.getMessagePanelId())) {
				// The cast assumes this item's property is a ListTextProperty.
				voicemailOptions = (ListTextProperty) item.getProperty();
				break;
			}
		}
		if (voicemailOptions != null) {
			for (ListPossibleValue possibleValue : voicemailOptions.getPossibleValues()) {
				// Only visible values are considered, and values that VoiceMailOptions.getValue
				// cannot map (null) are skipped. The set is added to and never cleared here.
				if (possibleValue.isVisible()) {
					VoiceMailOptions option = VoiceMailOptions.getValue(possibleValue.getValue());
					if (option != null) {
						possibleVoiceOptions.add(option);
					}
				}
			}
		}
	}

	public boolean isOverrideDeviceRest() {
		return overrideDeviceRest;
	}

	public void setOverrideDeviceRest(boolean overrideDeviceRest) {
		this.overrideDeviceRest = overrideDeviceRest;
	}

	public boolean isBypassPhoneIntro() {
		return bypassPhoneIntro;
	}

	public void setBypassPhoneIntro(boolean bypassPhoneIntro) {
		this.bypassPhoneIntro = bypassPhoneIntro;
	}

	public boolean isRequirePhonePassword() {
		return requirePhonePassword;
	}

	public void setRequirePhonePassword(boolean requirePhonePassword) {
		this.requirePhonePassword = requirePhonePassword;
	}

	public String getVoiceOptions() {
		return voiceOptions;
	}

	public void setVoiceOptions(String voiceOptions) {
		this.voiceOptions = voiceOptions;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isEscalationOverride() {
		return escalationOverride;
	}

	public void setEscalationOverride(boolean escalationOverride) {
		this.escalationOverride = escalationOverride;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public DurationDisplayType getExpirationUnit() {
		return expirationUnit;
	}

	public void setExpirationUnit(DurationDisplayType expirationUnit) {
		this.expirationUnit = expirationUnit;
	}

	public Set<VoiceMailOptions> getPossibleVoiceOptions() {
		return possibleVoiceOptions;
	}

	public boolean isPriorityVisible() {
		return priorityVisible;
	}

	public void setPriorityVisible(boolean priorityVisible) {
		this.priorityVisible = priorityVisible;
	}

	public boolean isExpirationVisible() {
		return expirationVisible;
	}

	public void setExpirationVisible(boolean expirationVisible) {
		this.expirationVisible = expirationVisible;
	}

	public boolean isVoiceOptionsVisible() {
		return voiceOptionsVisible;
	}

	public void setVoiceOptionsVisible(boolean voiceOptionsVisible) {
		this.voiceOptionsVisible = voiceOptionsVisible;
	}

	public boolean isOverrideDeviceRestVisible() {
		return overrideDeviceRestVisible;
	}

	public void setOverrideDeviceRestVisible(boolean overrideDeviceRestVisible) {
		this.overrideDeviceRestVisible = overrideDeviceRestVisible;
	}

	public boolean isEscalationOverrideVisible() {
		return escalationOverrideVisible;
	}

	public void setEscalationOverrideVisible(boolean escalationOverrideVisible) {
		this.escalationOverrideVisible = escalationOverrideVisible;
	}

	public boolean isBypassPhoneIntroVisible() {
		return bypassPhoneIntroVisible;
	}

	public void setBypassPhoneIntroVisible(boolean bypassPhoneIntroVisible) {
		this.bypassPhoneIntroVisible = bypassPhoneIntroVisible;
	}

	public boolean isRequirePhonePasswordVisible() {
		return requirePhonePasswordVisible;
	}

	public void setRequirePhonePasswordVisible(boolean requirePhonePasswordVisible) {
		this.requirePhonePasswordVisible = requirePhonePasswordVisible;
	}

	/**
	 * Stores the given set itself, so later changes by the caller show up in this object.
	 */
	public void setPossibleVoiceOptions(Set<VoiceMailOptions> possibleVoiceOptions) {
		this.possibleVoiceOptions = possibleVoiceOptions;
	}

	/**
	 * Held only for callers; nothing in this class reads it.
	 */
	public RebScenarioOptionHandling getStoredOptionHandling() {
		return storedOptionHandling;
	}

	public void setStoredOptionHandling(RebScenarioOptionHandling storedOptionHandling) {
		this.storedOptionHandling = storedOptionHandling;
	}

}
