/*
 * Records and updates the status of data-sync uploads, passing each call straight to a DAO that
 * must be set through setEpicDatasyncDAO before use.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.EpicDatasyncDAO;
import com.mitebex.apex.services.model.EpicDatasyncService;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

public class EpicDatasyncServiceImpl implements EpicDatasyncService
{
    private EpicDatasyncDAO epicDatasyncDAO;


    @Override
    public void save( String fileName, long orgId, String timeZone, SynchronizationJobStatus status, EpicUploadDataType dataType )
    {
        // Stores a new upload record; the update methods below find records again by the original
        // file name.
        this.epicDatasyncDAO.save( fileName, orgId, timeZone, status, dataType );
    }


    public void setEpicDatasyncDAO( EpicDatasyncDAO epicDatasyncDAO )
    {
        this.epicDatasyncDAO = epicDatasyncDAO;
    }


    @Override
    public void updateUploadStatus( String originalFilename, SynchronizationJobStatus status )
    {
        this.epicDatasyncDAO.updateUploadStatus( originalFilename, status );
    }


    @Override
    public void updateSynchronizatioNameAndUploadStatus( String originalFilename, String synchronizatioName, SynchronizationJobStatus status )
    {
        // Sets the synchronization name and the status together in one DAO call.
        this.epicDatasyncDAO.updateSynchronizatioNameAndUploadStatus( originalFilename, synchronizatioName, status );
    }

}
