/*
 * Adapts staging row synchronization to recurring-schedule coverage timeframes. Each incoming
 * timeframe is attached to the synchronization service and wrapped in a coverage timeframe proxy,
 * which the base processing uses as its model object. When the base class saves, the schedule held
 * by that proxy is saved through the recurring schedule service instead.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.proxyobjects.ProxyCoverageTimeframeImpl;
import com.mitebex.apex.datasynchronizer.services.DataSyncGroupRecurringScheduleServiceImpl;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;

/**
 * Row synchronizer for coverage timeframes which are recurring schedules.
 * 
 */
public class StagingScheduleRowSynchronizerImpl extends StagingRowSynchronizerImpl {

    @Override
    protected void attachAndInitModelObject(Object modelObject) {
        // Other object types are skipped, leaving the prior model object in place.
        if (modelObject instanceof CoverageTimeframeImpl) {
            CoverageTimeframeImpl ctf = (CoverageTimeframeImpl) modelObject;
            getDataSynchronizationService().attachObject(ctf);
            setModelObject(new ProxyCoverageTimeframeImpl(ctf));
        }
    }
    
    @Override
    protected void saveModelObject() {
        try {
            DataSyncGroupRecurringScheduleServiceImpl ds = (DataSyncGroupRecurringScheduleServiceImpl) getDataSynchronizationService();
            // This cast assumes the model object was set as this proxy during attachment.
            ProxyCoverageTimeframeImpl proxy = (ProxyCoverageTimeframeImpl) getModelObject();
            ds.saveOrUpdateAcutalObject(proxy.getSchedule());
        } catch (Exception e) {
            // A failed cast or save is reported with the external key and organization.
            throwCannotSaveException(e);
        }
    }
}
