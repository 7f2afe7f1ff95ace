/*
 * Holds a recipient's id, target name, description and optional device type for display, plus an
 * optional search name. The shorter constructors chain down to the four-argument one, passing null
 * for the target name and device type they omit.
 */
package com.mitebex.apex.model.view;

import com.quabelor.reb.client.reporting.drillthrough.DeviceTypeDTO;

public class RecipientDescription {
	
	private Long id;
	private String targetName;
	private String description;
	private DeviceTypeDTO deviceType;
	// The name the recipient is searched by; the description when none is set.
	private String searchableName;
	
	private RecipientDescription() {	
		
	}

	public RecipientDescription(Long id, String description) {
		this(id, null, description);
	}
	
	public RecipientDescription(Long id, String targetName, String description) {
		this(id, targetName, description, null);		
	}
	
	/**
	 * The searchable name is left null here, so search falls back to the description until a
	 * setter supplies one.
	 */
	public RecipientDescription(Long id, String targetName, String description, DeviceTypeDTO deviceType) {
		this.id = id;
		this.targetName = targetName;
		this.description = description;
		this.deviceType = deviceType;		
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public Long getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public DeviceTypeDTO getDeviceType() {
		return deviceType;
	}

	public String getSearchableName() {
		// For example, description "Lobby" with no searchable name gives "Lobby"; setting the
		// searchable name back to null restores that fallback.
		return searchableName != null ? searchableName : description;
	}

	public void setSearchableName(String searchableName) {
		this.searchableName = searchableName;
	}
}
