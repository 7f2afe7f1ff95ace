/*
 * Adapts staging row synchronization to holiday-schedule coverage timeframes. Each incoming
 * timeframe is attached to the synchronization service and wrapped in a holiday schedule proxy,
 * which the base processing then treats as its model object. At the save step, the schedule held
 * by the proxy is saved through the holiday schedule service.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.proxyobjects.AbstractCoverageTimeframeProxy;
import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyHolidayScheduleImpl;
import com.mitebex.apex.datasynchronizer.services.DataSyncGroupHolidayScheduleServiceImpl;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;

/**
 * Row synchronizer for coverage timeframes which are holiday schedules.
 * 
 */
public class StagingHolidayScheduleRowSynchronizerImpl extends StagingRowSynchronizerImpl {

    @Override
    protected void attachAndInitModelObject(Object modelObject) {
        // Any other object is neither attached nor stored, so the previously set model object
        // stays in place.
        if (modelObject instanceof CoverageTimeframeImpl) {
            CoverageTimeframeImpl ctf = (CoverageTimeframeImpl) modelObject;
            getDataSynchronizationService().attachObject(ctf);
            setModelObject(new ProxyHolidayScheduleImpl(ctf));
        }
    }
    
    @Override
    protected void saveModelObject() {
        try {
            // A service of another type fails this cast inside the try block.
            DataSyncGroupHolidayScheduleServiceImpl ds = (DataSyncGroupHolidayScheduleServiceImpl) getDataSynchronizationService();
            AbstractCoverageTimeframeProxy proxy = (AbstractCoverageTimeframeProxy) getModelObject();
            ds.saveOrUpdateAcutalObject(proxy.getSchedule());
        } catch (Exception e) {
            // Any failure here, including a failed cast, is rethrown as a bad-model-object error
            // that names the external key and organization.
            throwCannotSaveException(e);
        }
    }
}
