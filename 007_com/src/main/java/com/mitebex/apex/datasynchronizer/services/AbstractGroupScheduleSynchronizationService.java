/*
 * Adapts group schedules (coverages) to the synchronizer through GroupService, which must be
 * injected before any lookup or save. Model objects passed in are expected to be
 * AbstractCoverageTimeframeProxy instances, except in attachObject. The external key and the
 * duplicate-name check both come from the proxy's owning group and schedule name. Lookup by
 * reference key wraps a found schedule in a subclass-built proxy, while lookup by id returns what
 * GroupService gives. saveOrUpdate checks for a name clash, asks the proxy to build its schedule,
 * then saves it.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.datasynchronizer.proxyobjects.AbstractCoverageTimeframeProxy;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.GroupService;

import java.sql.Timestamp;
import java.util.Collection;

/*******************************************************************************
 * An {@link AbstractDataSynchronizationService} for group schedules.
 * 
 */
public abstract class AbstractGroupScheduleSynchronizationService extends
		AbstractDataSynchronizationService {

	protected static final String CANNOT_ATTACH_NULL_COVERAGE = "Cannot attach a null coverage.";
	protected static final String CANNOT_SAVE_NULL_COVERAGE = "Cannot save a null coverage.";
	protected static final String CANNOT_REMOVE_NULL_COVERAGE = "Cannot remove a null coverage.";

	/**
	 * Set through setGroupService; until then every method that calls getGroupService fails with a
	 * NullPointerException.
	 */
	private GroupService groupService;

	/**
	 * Get a proxy for the given model object.
	 */
	protected abstract AbstractCoverageTimeframeProxy getProxyFromModel(
			CoverageTimeframeImpl schedule);

	/*
	 * Non-Javadoc See AbstractDataSynchronizationService.
	 */
	public String generateExternalKey(Object modelObject) {
		// A non-proxy argument is rejected here before any name is read.
		AbstractCoverageTimeframeProxy proxy = getProxyObject(modelObject);
		String groupName = proxy.getOwningGroup().getTargetName();
		String scheduleName = proxy.getScheduleName();

		// Group target name "East" and schedule name "Nights" give the key "East-Nights".
		StringBuilder key = new StringBuilder();
		key = key.append(groupName).append("-").append(scheduleName);

		return key.toString();
	}

	public Object getModelObjectByReferenceKey(String referenceKey) {
		// The lookup is scoped to this service's org id.
		CoverageTimeframeImpl schedule = getGroupService().getScheduleByOrgName(
				this.getOrgId(), referenceKey);
		AbstractCoverageTimeframeProxy proxy = null;

		// When no schedule matches, null is returned rather than an empty proxy.
		if (schedule != null) {
			proxy = getProxyFromModel(schedule);
		}

		return proxy;
	}

	/**
	 * Gets all coverage(schedules) ids in a certain organization.
	 */
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getGroupService().getAllScheduleIDsInOrg(orgId);
	}

	/**
	 * Returns the object from the database with the given id.
	 * 
	 */
	public Object getModelObjectByID(long id) {
		return getGroupService().getSchedule(id);
	}

	/**
	 * Allows an external client to add a coverage.
	 */
	public void attachObject(Object modelObject) {
		// Unlike the other methods, this expects a CoverageTimeframeImpl, not a proxy; any other
		// type throws ClassCastException.
		CoverageTimeframeImpl coverage = (CoverageTimeframeImpl) modelObject;

		getGroupService().attachCoverage(coverage);
	}

	/**
	 * Removes a given Model Object from the data base
	 */
	public void removeModelObject(Object modelObject) {
		CoverageTimeframeImpl coverage = getProxyObject(modelObject)
				.getSchedule();
		
		// A proxy with no schedule is rejected before anything is deleted, so deleteSchedule
		// always receives a real id.
		if (coverage == null) {
			throw new TelviRoInvalidArgumentException(
					CANNOT_REMOVE_NULL_COVERAGE);
		}
		
		getGroupService().deleteSchedule(coverage.getId());
	}
	
	/**
	 * Saves or updates a group schedule
	 * 
	 * @param modelObject The model object to save or update.
	 */
	public void saveOrUpdate(Object modelObject) {
		AbstractCoverageTimeframeProxy proxy = getProxyObject(modelObject);
		CoverageTimeframe existingSchedule = null;
		Group existingOwner = null;
		Group proxyOwner = null;
		StringBuilder errorMessage = null;
		SynchronizerAuditEvent fieldErrorEvent = null;

		existingSchedule = getGroupService().getScheduleInOrgByName(proxy
				.getScheduleName(), this.getOrgId());

		// A clash needs a schedule in the org with the same name but a different id; an existing
		// schedule with the proxy's own id is the same record being updated.
		if (existingSchedule != null
				&& (existingSchedule.getId() != proxy.getSchedule().getId())) {

			existingOwner = existingSchedule.getOwner();
			proxyOwner = proxy.getOwningGroup();

			// We've got to make sure the coverages are owned by the same group.
			if (existingOwner.getTargetName().equals(proxyOwner.getTargetName())) {
				errorMessage = new StringBuilder();
				errorMessage.append("Coverage name: ");
				errorMessage.append(proxy.getScheduleName());
				errorMessage.append(" already exists, for group: ");
				errorMessage.append(existingOwner.getDisplayName());
				errorMessage.append(".");

				// The field name and value are given to the factory before getAuditEvent, so they
				// are set when the event is created.
				SynchronizerAuditEventFactory.setFieldName("coverage_name");
				SynchronizerAuditEventFactory.setFieldValue(proxy
						.getScheduleName());
				fieldErrorEvent = SynchronizerAuditEventFactory.getAuditEvent(
						TelviRoSyncLevelType.FIELD,
						TelviRoSyncAuditEventType.INVALID_VALUE,
						TelviRoSyncStatusType.FAILURE);

				fieldErrorEvent.setAuditMessage(errorMessage.toString());

				// Thrown before buildSchedule, so nothing is built or saved for a duplicate.
				throw new TelviRoProxyException(fieldErrorEvent);
			}
		}

		// Going to create a new model object from my data
		proxy.buildSchedule();

		// The schedule is read only after buildSchedule, so the null check and the save see the
		// built object.
		CoverageTimeframeImpl coverage = proxy.getSchedule();
		if (coverage == null) {
			throw new TelviRoInvalidArgumentException(
					CANNOT_SAVE_NULL_COVERAGE);
		}
		
		getGroupService().saveOrUpdateSchedule(coverage);
	}
	
	/**
	 * Saves or updates an acutal schedule object.
	 * 
	 * @param schedule The schedule to save or update.
	 */
	public void saveOrUpdateAcutalObject(CoverageTimeframeImpl schedule) {
		// Skips the proxy checks and the duplicate-name check done in saveOrUpdate.
		getGroupService().saveOrUpdateSchedule(schedule);
	}

	/**
	 * These accessors pass through to the proxy and throw for any argument that is not one.
	 */
	public String getExternalKey(Object modelObject) {
		return getProxyObject(modelObject).getExternalKey();
	}

	public void setExternalKey(Object modelObject, String externalKey) {
		getProxyObject(modelObject).setExternalKey(externalKey);
	}

	public Boolean getExternallyOwned(Object modelObject){
		return getProxyObject(modelObject).isExternallyOwned();
	}

	public void setExternallyOwned(Object modelObject, boolean externallyOwned) {
		getProxyObject(modelObject).setExternallyOwned(externallyOwned);
	}

	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) {
		getProxyObject(modelObject).setLastSyncDate(lastSyncDate);
	}

	private AbstractCoverageTimeframeProxy getProxyObject(Object modelObject) {
		// A null argument fails with a NullPointerException at getClass, since instanceof is false
		// for null.
		if (modelObject instanceof AbstractCoverageTimeframeProxy) {
			return (AbstractCoverageTimeframeProxy) modelObject;
		} else {
			// The exception from logWrongClass is thrown here, so callers never receive a null
			// proxy.
			throw logWrongClass(modelObject.getClass());
		}
	}

	public abstract Object getNewModelObject();

	public abstract Class getModelObjectClass();

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
}
