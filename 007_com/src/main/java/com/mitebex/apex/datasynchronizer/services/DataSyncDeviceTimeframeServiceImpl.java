/*
 * Synchronizes device timeframe rules. Each rule is a RepeatingPattern wrapped in a
 * ProxyRepeatingPatternImpl, and the proxy also carries the device that owns the rule. Lookups
 * find the pattern through the group service and then its owning device through the device
 * service. Saves and removals change the owning device's inclusive timeframe rules and persist
 * through the device service. generateExternalKey and getModelObjectByReferenceKey also fill in
 * the proxy's device fields as a side effect.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidActionException;
import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyRepeatingPatternImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * 
 * This service is used to sync device timeframes
 * 
 * Note this model object is a proxy wrapping a RepeatingPattern
 * 
 *
 */
public class DataSyncDeviceTimeframeServiceImpl 
												extends AbstractDataSynchronizationService 
												implements DataSynchronizationService {

	public static final String CANNOT_ATTACH_NULL_DEVICE_TIMEFRAME = "Cannot attach a null Device Timeframe.";
	public static final String CANNOT_SAVE_NULL_DEVICE_TIMEFRAME = "Cannot save a null Device Timeframe.";
	public static final String CANNOT_SAVE_DEVICE_TIMEFRAME_WITH_NO_KEY = "Cannot save a Device Timeframe with no key";
	public static final String CANNOT_REMOVE_NULL_DEVICE_TIMEFRAME = "Cannot remove a null Device Timeframe.";
	/**
	 * Thrown by removeModelObject when the owning device has one inclusive rule or fewer, so a
	 * device never loses its last timeframe rule through synchronization.
	 */
	public static final String CANNOT_REMOVE_LAST_DEVICE_TIMEFRAME = "The Device Timeframe cannot be removed as it is the last remaining Timeframe for that Device.";
	
	/**
	 * Used for pattern lookups and direct rule saves; deviceService resolves owning devices and
	 * persists rule changes through them. generateExternalKey and saveOrUpdate read deviceService
	 * as a field, not through the getter.
	 */
	private GroupService groupService;
	private DeviceService deviceService;
	
	@Override
	public Object getNewModelObject() {
		return new ProxyRepeatingPatternImpl();
	}

	@Override
	public String generateExternalKey(Object modelObject) {
		ProxyRepeatingPatternImpl proxy = getProxyObject(modelObject);
		// DeviceType.valueOf needs the owning type string to match a constant exactly, or it
		// throws; the device is looked up by org, type and external key.
		proxy.setDevice(this.deviceService.getDeviceByOrgExternalKey(getOrgId(), DeviceType.valueOf(proxy.getOwningDeviceType()), proxy.getOwningDevice()));
		// Falls back to finding the device by the pattern's id. If neither lookup finds a device,
		// the next line fails with a NullPointerException.
		if (proxy.getDevice() == null)
			proxy.setDevice(this.deviceService.getDeviceFromDeviceTimeframeRule(proxy.getRepeatingPattern().getId()));
		// The owning fields are overwritten with the resolved device's values, so the proxy agrees
		// with the device actually found.
		proxy.setOwningDevice(proxy.getDevice().getTargetName());
		proxy.setOwningDeviceType(proxy.getDevice().getType().toString());
		String deviceTargetName = proxy.getDevice().getTargetName();
		String recurringPatternDescription = proxy.getName();
		// For a device target "pumpA", pattern name "Weekdays" and pattern id 42, the key is
		// "pumpA-Weekdays-42".
		StringBuilder key = new StringBuilder();
		key.append(deviceTargetName);
		key.append("-");
		key.append(recurringPatternDescription);
		key.append("-");
		key.append(proxy.getRepeatingPattern().getId());
		return key.toString();
	}

	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		// Returns null when no pattern in the current org has this external key.
		RepeatingPattern rp = getGroupService().getRepeatingPatternByExternalKey(referenceKey, getOrgId());
		ProxyRepeatingPatternImpl proxy = null;
		if (rp != null) {
			proxy = new ProxyRepeatingPatternImpl(rp);
		}
		if (proxy != null) {
			// If no device owns the pattern, the proxy is returned with its device fields left
			// unset.
			Device device = getDeviceFromDeviceTimeframeRule(proxy.getRepeatingPattern().getId());
			if (device != null) {
				proxy.setDevice(device);
				proxy.setOwningDevice(device.getTargetName());
				proxy.setOwningDeviceType(device.getType().toString());
			}
		}
		return proxy;
	}

	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getGroupService().getAllDeviceTimeframeRuleIDsInOrg(orgId);
	}

	@Override
	public Object getModelObjectByID(long id) {
		// Returns whatever the group service gives for the id, without wrapping it in a proxy.
		return getGroupService().getRepeatingPattern(id);
	}

	@Override
	public void attachObject(Object modelObject) {
		// This cast requires a RepeatingPattern; any other object throws ClassCastException.
		RepeatingPattern rp = (RepeatingPattern) modelObject;
		getGroupService().saveOrUpdateRule(rp);
	}

	@Override
	public void removeModelObject(Object modelObject) {
		// The proxy's pattern must be present, and its device must be set for the size check
		// below.
		RepeatingPattern rp = getProxyObject(modelObject).getRepeatingPattern();
		
		if (rp == null) {
			throw new TelviRoInvalidActionException(CANNOT_REMOVE_NULL_DEVICE_TIMEFRAME);
		}
		
		// deleteDeviceTimeframeRules takes rule ids as strings, so the single id is wrapped in a
		// one-element collection.
		Collection<String> ruleIds = new ArrayList<String>();
		ruleIds.add(String.valueOf(rp.getId()));
				
		// With exactly one inclusive rule, for example, the removal is refused and an exception is
		// thrown instead.
		if (getProxyObject(modelObject).getDevice().getDeviceTimeframe().getRules().getInclusiveRules().size() > 1) {
			getDeviceService().deleteDeviceTimeframeRules(String.valueOf(getProxyObject(modelObject).getDevice().getId()), ruleIds);
		}
		else {
			throw new TelviRoInvalidActionException(CANNOT_REMOVE_LAST_DEVICE_TIMEFRAME);
		}
	}

	@Override
	public void saveOrUpdate(Object modelObject) {
		ProxyRepeatingPatternImpl proxy = getProxyObject(modelObject);
		
		// The device is resolved in order: an already-set device, then the owning type plus
		// external key, then the owning type plus device name and owner.
		if (proxy.getDevice() == null)
			proxy.setDevice(this.deviceService.getDeviceByOrgExternalKey(getOrgId(), DeviceType.valueOf(proxy.getOwningDeviceType()), proxy.getOwningDevice()));
		if (proxy.getDevice() == null) {
			// The name-and-owner lookup needs at least one of the two values; with both null,
			// saving stops here.
			if (proxy.getOwningDeviceName() == null && proxy.getDeviceOwner() == null) {
				throw new TelviRoInvalidArgumentException(CANNOT_SAVE_DEVICE_TIMEFRAME_WITH_NO_KEY);
			}
		
			proxy.setDevice(this.deviceService.getDeviceByDeviceTypeNameOwner(getOrgId(), DeviceType.valueOf(proxy.getOwningDeviceType()), proxy.getOwningDeviceName(), proxy.getDeviceOwner()));
		}
			
		// The pattern must be built from the proxy's fields before it is read on the next line.
		proxy.buildRepeatingPattern();
		RepeatingPattern rp = proxy.getRepeatingPattern();
		if (rp == null) {
			throw new TelviRoInvalidArgumentException(CANNOT_SAVE_NULL_DEVICE_TIMEFRAME);
		}

		// Only new patterns are added to the device's include rules; an existing pattern is
		// persisted just by saving its device.
		if (proxy.isNew()) {
			Set<DateRule> rules = proxy.getDevice().getDeviceTimeframe().getIncludedRules();
			// If the device's only rule is its default rule, it is replaced rather than kept. For
			// a device named "Pump", that rule's description is "Pump - Default 24 x 7"; it is
			// removed and the 24x7 lock is cleared before the new rule is added.
			if (rules.size() == 1) {
				DateRule rule = rules.iterator().next();
				if (rule.getDescription().equals(proxy.getDevice().getName() + " - Default 24 x 7")) {
					proxy.getDevice().getDeviceTimeframe().removeIncludeRule(rule);
					proxy.getDevice().setLock24x7(false);
				}
			}
			proxy.getDevice().getDeviceTimeframe().addIncludeRule(rp);
		}
		// The pattern is persisted by saving its owning device rather than through the group
		// service.
		getDeviceService().saveOrUpdateDevice(proxy.getDevice());
	}
	
	/**
	 * Saves the pattern directly through the group service, without touching any device timeframe.
	 */
	public void saveOrUpdateAcutalObject(RepeatingPattern rp) {
		getGroupService().saveOrUpdateRule(rp);
	}
	
	@Override
	public String getExternalKey(Object modelObject) {
		return getProxyObject(modelObject).getExternalKey();
	}

	@Override
	public void setExternalKey(Object modelObject, String externalKey){
		getProxyObject(modelObject).setExternalKey(externalKey);
	}
	
	@Override
	public Boolean getExternallyOwned(Object modelObject) {
		return getProxyObject(modelObject).isExternallyOwned();
	}

	@Override
	public void setExternallyOwned(Object modelObject, boolean externallyOwned) {
		getProxyObject(modelObject).setExternallyOwned(externallyOwned);
	}

	@Override
	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) {
		getProxyObject(modelObject).setLastSyncDate(lastSyncDate);
	}
	
	/**
	 * A null argument throws NullPointerException from getClass, because instanceof is false for
	 * null.
	 */
	private ProxyRepeatingPatternImpl getProxyObject(Object modelObject) {
		if (modelObject instanceof ProxyRepeatingPatternImpl) {
			return (ProxyRepeatingPatternImpl) modelObject;
		} else {
			throw logWrongClass(modelObject.getClass());
		}
	}

	@Override
	public Class getModelObjectClass() {
		return ProxyRepeatingPatternImpl.class;
	}
	public GroupService getGroupService() {
		return groupService;
	}
	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}

	public Device getDeviceFromDeviceTimeframeRule(Long dateRuleId){
		return getDeviceService().getDeviceFromDeviceTimeframeRule(dateRuleId);
	}

}
