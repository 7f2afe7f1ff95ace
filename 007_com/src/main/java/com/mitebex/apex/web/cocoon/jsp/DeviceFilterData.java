package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.devices.DeviceName;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.web.view.messaging.DeviceFilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the information about what devices are filtered and
 * what devices are renderable (available to be filtered). It has a Map
 * data structure which keeps track of the mappings between a particular
 * filter type and the list of devices of that type.
 */
public final class DeviceFilterData {
	public static final String DEVICENAME_FIELD_PREFIX = "deviceName_";
	public static final String DEVICEFILTER_FIELD_PREFIX = "deviceFilter_";
	public static final String FILTERED_DEVICES_ELEMENT_ID = "filteredDevices";
	/**
	 * Key ALL holds the renderable devices, and it is the caller's list, stored without copying.
	 * Every other key holds the filtered devices of that type.
	 */
	private Map<DeviceFilterType,List<OrgDeviceName>> deviceFilters = new HashMap<DeviceFilterType,List<OrgDeviceName>>();
	
	/**
	 * Constructor that initializes the list of devices to
	 * be used for the "All" filter type of devices.
	 * 
	 * @param devices
	 * 		List of devices to be rendered
	 */
	public DeviceFilterData(List<OrgDeviceName> devices) {
		// Later removals and sorts of the renderable devices change this list in place.
		this.deviceFilters.put(DeviceFilterType.ALL, devices);
	}
	
	/**
	 * Replaces the filtered devices, grouping them by filter type.
	 * 
	 * @param devices
	 */
	public void setFilteredDevices (Set<OrgDeviceName> devices) {
		// Existing lists are emptied but their keys stay, so a type that gets no devices keeps an
		// empty list.
		this.clear();
		if (devices != null && devices.size() > 0) {
			for (OrgDeviceName orgDevice : devices) {
				DeviceFilterType filterType = DeviceFilterType.getFilterType(orgDevice.getType());
				if (this.deviceFilters.containsKey(filterType)
						&& !this.deviceFilters.get(filterType).contains(orgDevice)) {
					this.deviceFilters.get(filterType).add(orgDevice);
				}
				else {
					List<OrgDeviceName> newDevices = new ArrayList<OrgDeviceName>();
					newDevices.add(orgDevice);
					this.deviceFilters.put(filterType, newDevices);
				}
			}
		}
	}
	
	/**
	 * Clears out the filtered devices list. This does not clear
	 * the renderable devices.
	 */
	public void clear() {
		// The ALL list is skipped so the renderable devices survive a clear.
		for (DeviceFilterType filterType : this.deviceFilters.keySet()) {
			if (!filterType.equals(DeviceFilterType.ALL)) {
				this.deviceFilters.get(filterType).clear();
			}
		}
	}
	
	public void setFilteredDevicesByIds (Set<Long> ids) {
		Set<OrgDeviceName> devices = new HashSet<OrgDeviceName>();
		for (OrgDeviceName orgDeviceName : this.getRenderableDevices()) {
			// Only renderable devices can be filtered; ids with no renderable device are dropped
			// without error.
			if (ids.contains(orgDeviceName.getId())) {
				devices.add(orgDeviceName);
			}
		}
		this.setFilteredDevices(devices);
	}
	
	public void setFilteredDevicesByName (Set<String> names) {
		Set<OrgDeviceName> devices = new HashSet<OrgDeviceName>();
		for (OrgDeviceName orgDeviceName : this.getRenderableDevices()) {
			if (names.contains(orgDeviceName.getName())) {
				devices.add(orgDeviceName);
			}
		}
		this.setFilteredDevices(devices);
	}
	
	public List<String> getFilteredDeviceNamesByType (DeviceFilterType filterType) {
		List<String> devices = new ArrayList<String>();
		// A type that has never held filtered devices yields an empty list.
		if (this.deviceFilters.containsKey(filterType)) {
			List<OrgDeviceName> filteredDevices = this.deviceFilters.get(filterType);
			for (OrgDeviceName orgDeviceName : filteredDevices) {
				devices.add(this.getDeviceRenderedName(orgDeviceName));
			}
		}
		return devices;
	}

	public List<DeviceFilterType> getDeviceFilterTypes() {
		List<DeviceFilterType> deviceFilterTypes = new ArrayList<DeviceFilterType>();
		
		/*
		 * Always add ALL type as well as all the filter types
		 * that match a list of renderable devices.
		 */
		deviceFilterTypes.add(DeviceFilterType.ALL);
		
		for (DeviceName orgDevice : this.getRenderableDevices()) {
			DeviceFilterType deviceFilterType = DeviceFilterType.getFilterType(orgDevice.getType());
			if (!deviceFilterTypes.contains(deviceFilterType)) {
				deviceFilterTypes.add(deviceFilterType);
			}
		}
		// ALL is added first, but this sort puts the types in enum declaration order.
		Collections.sort(deviceFilterTypes);
		return deviceFilterTypes;
	}
	
	public Set<String> getDeviceFilterNames() {
		Set<String> filterNames = new HashSet<String>();
		// Because ALL is in the type list, the result also holds the rendered name of every
		// renderable device.
		for (DeviceFilterType type : this.getDeviceFilterTypes()) {
			filterNames.addAll(this.getFilteredDeviceNamesByType(type));
		}
		return filterNames;
	}
	
	/**
	 * Loops through the renderable devices and returns names that match the filter type.
	 * 
	 * @param filterType
	 * 		The type of device selected to retrieve list of available devices.
	 */
	public List<String> getRenderableDeviceNamesByFilterType (DeviceFilterType filterType) {
		List<String> devices = new ArrayList<String>();
		List<OrgDeviceName> allDevices = this.deviceFilters.get(DeviceFilterType.ALL);
		// This sorts the stored renderable list in place, so getRenderableDevices reflects the new
		// order afterwards.
		Collections.sort(allDevices);
		for (OrgDeviceName orgDeviceName : allDevices) {
			DeviceFilterType matchedFilterType = DeviceFilterType.getFilterType(orgDeviceName.getType());
			// The ALL filter matches every renderable device.
			if (matchedFilterType.equals(filterType) || filterType.equals(DeviceFilterType.ALL)) {
				devices.add(this.getDeviceRenderedName(orgDeviceName));
			}
		}
		return devices;
	}
	
	private String getDeviceRenderedName (OrgDeviceName orgDeviceName) {
		// The name is trimmed before the id is appended, e.g. " Pager 1 " with id 42 gives "Pager
		// 1|42".
		return orgDeviceName.getName().trim() + "|" + Long.toString(orgDeviceName.getId());
	}
	
	public Set<String> getFilteredDeviceNames() {
		Set<String> devices = new HashSet<String>();
		for (DeviceFilterType filterType : this.deviceFilters.keySet()) {
			if (!filterType.equals(DeviceFilterType.ALL)) {
				for (OrgDeviceName filteredDevice : this.deviceFilters.get(filterType)) {
					devices.add(filteredDevice.getName());
				}
			}
		}
		return devices;
	}
	
	public Set<Long> getFilteredDeviceIds() {
		Set<Long> deviceIds = new HashSet<Long>();
		for (DeviceFilterType filterType : this.deviceFilters.keySet()) {
			if (!filterType.equals(DeviceFilterType.ALL)) {
				for (OrgDeviceName filteredDevice : this.deviceFilters.get(filterType)) {
					deviceIds.add(filteredDevice.getId());
				}
			}
		}
		return deviceIds;
	}
	
	public boolean isAllDevicesFiltered() {
		// With no renderable devices the loop never runs and the result stays true.
		boolean allDevicesFiltered = true;
		Set<Long> filteredDevices = this.getFilteredDeviceIds();
		for (OrgDeviceName orgDevice : this.getRenderableDevices()) {
			allDevicesFiltered = allDevicesFiltered && filteredDevices.contains(orgDevice.getId());
		}
		return allDevicesFiltered;
	}
	
	public void removeRenderableDevices(Set<OrgDeviceName> filteredDeviceNames) {
		for (OrgDeviceName orgDeviceName : filteredDeviceNames) {
			// Only the renderable list shrinks. A removed device stays in any filtered list it was
			// already in.
			List<OrgDeviceName> orgDevices = this.deviceFilters.get(DeviceFilterType.ALL);
			if (orgDevices.contains(orgDeviceName)) {
				orgDevices.remove(orgDeviceName);
			}
		}
	}
	
	public Set<OrgDeviceName> getFilteredDevices() {
		Set<OrgDeviceName> filteredDevices = new HashSet<OrgDeviceName>();
		for (DeviceFilterType filterType : DeviceFilterType.values()) {
			if (!filterType.equals(DeviceFilterType.ALL)) {
				List<OrgDeviceName> orgDevices = this.deviceFilters.get(filterType);
				// A type that was never grouped has no list, so null is skipped here.
				if (orgDevices != null && orgDevices.size() > 0) {
					filteredDevices.addAll(orgDevices);
				}
			}
		}
		return filteredDevices;
	}
	
	public List<OrgDeviceName> getRenderableDevices() {
		return this.deviceFilters.get(DeviceFilterType.ALL);
	}
	
	public void setFilterAllDevices() {
		Set<OrgDeviceName> filteredDevices = new HashSet<OrgDeviceName>();
		filteredDevices.addAll(this.getRenderableDevices());
		this.setFilteredDevices(filteredDevices);
	}
	
	/**
	 * Filters the devices whose ids appear in a comma separated list.
	 * 
	 * @param idString
	 */
	public void setFilteredDevicesByIds(String idString) {
		HashSet<Long> deviceIds = new HashSet<Long>();
		// Blank pieces are skipped, e.g. " 3, 7,,9 " gives ids 3, 7 and 9. A non-numeric piece
		// raises TelviRoInvalidDataException carrying the parse message.
		for (String id : idString.trim().split(",")) {
			try {
				if (id.trim().length() > 0) {
					deviceIds.add(Long.valueOf(id.trim()));
				}
			} catch (NumberFormatException e) {
				throw new TelviRoInvalidDataException(e.getLocalizedMessage());
			}
		}
		this.setFilteredDevicesByIds(deviceIds);
	}
}
