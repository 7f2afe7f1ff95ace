/*
 * Wraps a coverage timeframe model object in a holiday-schedule proxy after attaching it to the
 * synchronization service. On save, it unwraps the proxy and persists the schedule it holds. Other
 * model object types are left as set.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.proxyobjects.AbstractCoverageTimeframeProxy;
import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyHolidayScheduleImpl;
import com.mitebex.apex.datasynchronizer.services.DataSyncGroupHolidayScheduleServiceImpl;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;

/**
 * Stages actual objects 
 *
 */
public class StagingHolidayScheduleRowSynchronizerImpl extends StagingRowSynchronizerImpl{
	
	@Override
	protected void attachAndInitModelObject(Object modelObject) {
		if (modelObject instanceof CoverageTimeframeImpl) {		
			CoverageTimeframeImpl ctf = (CoverageTimeframeImpl) modelObject;
			getDataSynchronizationService().attachObject(ctf);			
			setModelObject(new ProxyHolidayScheduleImpl(ctf));			
		}
	}

	@Override
	protected void saveModelObject(){
		try	{
			// Needs the group holiday schedule service and a coverage-timeframe proxy model
			// object; a failed cast is caught and reported through throwCannotSaveException.
			DataSyncGroupHolidayScheduleServiceImpl ds = (DataSyncGroupHolidayScheduleServiceImpl) getDataSynchronizationService();						
			AbstractCoverageTimeframeProxy proxy = (AbstractCoverageTimeframeProxy) getModelObject();			
			ds.saveOrUpdateAcutalObject(proxy.getSchedule());	
		} catch(Exception e){
			throwCannotSaveException(e);
		}
	}	
}
