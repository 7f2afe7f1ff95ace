/*
 * Holds the initial state for a voice preview: a selected device, active voice devices, property
 * values, a person and a language map. The constructor gives each field an empty object. List
 * setters copy their input and list getters return read-only views.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.user.PersonDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for objects used for initial State on the Notification Preview Voice tab
 */
public class PreviewVoiceInteractionDTO
	implements Serializable {

	private static final long serialVersionUID = -4551146176575570472L;

	private DeviceDTO selectedDevice;
	private List<DeviceDTO> activeVoiceDevices;
	private List<PropertyValue> propertyValues;
	private PersonDTO personDto;
	private Map<String, String> languages;

	public PreviewVoiceInteractionDTO(){
		this.selectedDevice = new DeviceDTO();
		this.activeVoiceDevices = new ArrayList<>();
		this.propertyValues = new ArrayList<>();
		this.personDto = new PersonDTO();
		this.languages = new HashMap<>();
	}

	public void setSelectedDevice(final DeviceDTO selectedDevice){
		this.selectedDevice = selectedDevice;
	}

	public DeviceDTO getSelectedDevice(){
		return selectedDevice;
	}

	public void setActiveVoiceDevices(final List<DeviceDTO> activeVoiceDevices){
		// Copies the list, so later changes to the caller's list don't reach this object; a null
		// argument throws NullPointerException.
		this.activeVoiceDevices = new ArrayList<>(activeVoiceDevices);
	}

	public List<DeviceDTO> getActiveVoiceDevices(){
		// A modification attempt through this view throws UnsupportedOperationException.
		return Collections.unmodifiableList(activeVoiceDevices);
	}

	public List<PropertyValue> getPropertyValues(){
		return Collections.unmodifiableList(propertyValues);
	}

	public void setPropertyValues(final List<PropertyValue> propertyValues){
		this.propertyValues = new ArrayList<>(propertyValues);
	}

	public PersonDTO getPersonDto(){
		return personDto;
	}

	public void setPersonDto(final PersonDTO personDto){
		this.personDto = personDto;
	}

	public Map<String, String> getLanguages(){
		// Returns the live map, so caller changes alter this object.
		return languages;
	}

	public void setLanguages(final Map<String, String> languages){
		// Merges rather than replaces: old keys absent from the argument stay, matching keys are
		// overwritten.
		this.languages.putAll(languages);
	}
}
