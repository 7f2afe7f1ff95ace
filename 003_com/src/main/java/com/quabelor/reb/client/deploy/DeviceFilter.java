/*
 * Holds the devices a user can pick from, in three indexes: groups by name, supported devices by
 * name, and supported devices listed per group. addAvailableDevice fills all three. The update
 * methods find a DeviceName or DeviceNameGroup by name and change its selected or visible flag on
 * that shared object, so every index sees the change. The query methods scan the by-name device
 * map to report what is selected or visible. Names that were never registered are silently ignored
 * by the updates.
 */
package com.quabelor.reb.client.deploy;

import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.helper.ListUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceFilter implements Serializable {

	private static final long serialVersionUID = 452206043896953317L;

	/**
	 * Only devices of these five types enter the device maps; a device of any other type still
	 * gets its group registered.
	 */
	private static final List<DeviceType> SUPPORTED_DEVICE_TYPES = Arrays.asList(DeviceType.EMAIL,
																				DeviceType.TEXT_PHONE,
																				DeviceType.VOICE,
																				DeviceType.FAX,
																				DeviceType.APPLE_PUSH);

	private Map<DeviceNameGroup, List<DeviceName>> availableDeviceNamesByGroup = new HashMap<DeviceNameGroup, List<DeviceName>>();
	/**
	 * A group is recorded even when its device is null or unsupported, so it may appear here with
	 * no list in availableDeviceNamesByGroup.
	 */
	private Map<String, DeviceNameGroup> availableDeviceGroups = new HashMap<String, DeviceNameGroup>();
	/**
	 * Keyed by device name, so a later device with the same name replaces the earlier one here
	 * while both stay in their group's list.
	 */
	private Map<String, DeviceName> availableDevices = new HashMap<String, DeviceName>();
	//deviceId, selected
	private Map<Long, Boolean> storedDeviceIds = new HashMap<Long, Boolean>();
	private boolean visible = true;
	
	public DeviceFilter() {}
	
	public void addAvailableDevice(DeviceNameGroup deviceNameGroup, DeviceName deviceName) {
		availableDeviceGroups.put(deviceNameGroup.getName(), deviceNameGroup);
		// A null device is allowed and only registers the group.
		if (deviceName != null && SUPPORTED_DEVICE_TYPES.contains(deviceName.getType())) {
			availableDevices.put(deviceName.getName(), deviceName);
			// Lists are looked up by the group object itself, so groups that DeviceNameGroup's
			// equality treats as equal share one list.
			if (availableDeviceNamesByGroup.containsKey(deviceNameGroup)) {
				availableDeviceNamesByGroup.get(deviceNameGroup).add(deviceName);
			} else {
				List<DeviceName> names = new ArrayList<DeviceName>();
				names.add(deviceName);
				availableDeviceNamesByGroup.put(deviceNameGroup, names);
			}
		}
	}

	public void updateSelectedDevice(String deviceName, boolean selected) {
		if (availableDevices.containsKey(deviceName)) {
			availableDevices.get(deviceName).setSelected(selected);
		}
	}
	
	public void updateSelectedDeviceGroup(String deviceGroupName, boolean selected) {
		if (availableDeviceGroups.containsKey(deviceGroupName)) {
			availableDeviceGroups.get(deviceGroupName).setSelected(selected);
		}
	}

	public void updateDeviceVisibility(String deviceName, boolean visible) {
		if (availableDevices.containsKey(deviceName)) {
			availableDevices.get(deviceName).setVisible(visible);
		}
	}


	public void updateDeviceGroupVisibility(String deviceGroupName, boolean visible) {
		if (availableDeviceGroups.containsKey(deviceGroupName)) {
			availableDeviceGroups.get(deviceGroupName).setVisible(visible);
		}
	}

	/**
	 * Clears the selection of devices only; group selected flags and visibility are left as they
	 * are.
	 */
	public void resetSelectedDevices() {
		for (Map.Entry<String, DeviceName> d : availableDevices.entrySet()) {
			d.getValue().setSelected(false);
		}
	}

	/**
	 * The order follows HashMap iteration, so the joined names come in no fixed order.
	 */
	public String getSelectedDeviceNamesAsString() {
		List<String> selectedDeviceNames = new ArrayList<String>();
		for (Map.Entry<String, DeviceName> d : availableDevices.entrySet()) {
			if (d.getValue().isSelected()) {
				selectedDeviceNames.add(d.getValue().getName());
			}
		}
		return ListUtil.listToString(selectedDeviceNames, ",");
	}

	public Set<Long> getSelectedDeviceNameIds() {
		// Collected in a set, so selected devices sharing an id yield one entry.
		Set<Long> selectedDeviceNameIds = new HashSet<Long>();
		for (Map.Entry<String, DeviceName> d : availableDevices.entrySet()) {
			if (d.getValue().isSelected()) {
				selectedDeviceNameIds.add(d.getValue().getId());
			}
		}
		return selectedDeviceNameIds;
	}

	public boolean hasSelectedDevices() {
		// Stops at the first selected device; returns false when no devices were added.
		boolean hasSelectedDevices = false;
		for (Map.Entry<String, DeviceName> d : availableDevices.entrySet()) {
			if (d.getValue().isSelected()) {
				hasSelectedDevices = true;
				break;
			}
		}
		return hasSelectedDevices;
	}
	
	/**
	 * Checks only device flags, not group visibility or this filter's own visible flag.
	 */
	public boolean hasVisibleDevices() {
		boolean hasVisibleDevices = false;
		for (Map.Entry<String, DeviceName> d : availableDevices.entrySet()) {
			if (d.getValue().isVisible()) {
				hasVisibleDevices = true;
				break;
			}
		}
		return hasVisibleDevices;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller alter this filter's
	 * state.
	 */
	public Map<DeviceNameGroup, List<DeviceName>> getAvailableDeviceNamesByGroup() {
		return availableDeviceNamesByGroup;
	}

	public Map<String, DeviceName> getAvailableDevices() {
		return availableDevices;
	}
	
	public Map<String, DeviceNameGroup> getAvailableDeviceGroups() {
		return availableDeviceGroups;
	}
	
	public DeviceNameGroup getAvailableDeviceGroup(String groupName) {
		return availableDeviceGroups.get(groupName);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Map<Long, Boolean> getStoredDeviceIds() {
		return storedDeviceIds;
	}

	public void setStoredDeviceIds(Map<Long, Boolean> storedDeviceIds) {
		this.storedDeviceIds = storedDeviceIds;
	}
}
