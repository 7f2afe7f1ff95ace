/*
 * Group schedule service for recurring schedules: it wraps each CoverageTimeframeImpl in a
 * ProxyCoverageTimeframeImpl and lists only recurring schedule ids, while the sync flow itself
 * comes from AbstractGroupScheduleSynchronizationService.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.datasynchronizer.proxyobjects.AbstractCoverageTimeframeProxy;
import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyCoverageTimeframeImpl;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;

import java.util.Collection;

/**
 * Syncs the recurring schedules of groups, through {@link ProxyCoverageTimeframeImpl}.
 */
public class DataSyncGroupRecurringScheduleServiceImpl extends AbstractGroupScheduleSynchronizationService {

	@Override
	protected AbstractCoverageTimeframeProxy getProxyFromModel(CoverageTimeframeImpl schedule) {
		return new ProxyCoverageTimeframeImpl(schedule);
	}

	@Override
	public Object getNewModelObject() {
		return new ProxyCoverageTimeframeImpl();
	}

	@Override
	public Class getModelObjectClass() {
		return ProxyCoverageTimeframeImpl.class;
	}

	/**
	 * Only the recurring schedules of the organization.
	 */
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		// Holiday schedule ids are listed by DataSyncGroupHolidayScheduleServiceImpl from the same
		// group service, so the two services split the group schedules by kind.
		return getGroupService().getAllRecurringScheduleIDsInOrg(orgId);
	}
}
