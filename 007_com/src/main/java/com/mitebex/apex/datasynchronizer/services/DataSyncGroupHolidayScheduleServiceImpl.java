/*
 * Group schedule service for holiday schedules: it wraps each CoverageTimeframeImpl in a
 * ProxyHolidayScheduleImpl and lists only holiday schedule ids, while the rest of the sync flow
 * comes from AbstractGroupScheduleSynchronizationService.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.datasynchronizer.proxyobjects.AbstractCoverageTimeframeProxy;
import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyHolidayScheduleImpl;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;

import java.util.Collection;

/**
 * Syncs the holiday-only schedules of groups, through {@link ProxyHolidayScheduleImpl}.
 */
public class DataSyncGroupHolidayScheduleServiceImpl extends AbstractGroupScheduleSynchronizationService {

	@Override
	protected AbstractCoverageTimeframeProxy getProxyFromModel(CoverageTimeframeImpl schedule) {
		// Each call wraps the given schedule in a new proxy; the no-argument proxy from
		// getNewModelObject is used for a schedule that does not exist yet.
		return new ProxyHolidayScheduleImpl(schedule);
	}

	@Override
	public Object getNewModelObject() {
		return new ProxyHolidayScheduleImpl();
	}

	@Override
	public Class getModelObjectClass() {
		return ProxyHolidayScheduleImpl.class;
	}

	/**
	 * Only the holiday schedules of the organization.
	 */
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getGroupService().getAllHolidayScheduleIDsInOrg(orgId);
	}
}
