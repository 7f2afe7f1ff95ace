/*
 * Declares how the upload records of a synchronization job are saved and then updated, each found
 * again by its original file name to change its job status, or its name and status.
 */
package com.mitebex.apex.services.model;

import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

public interface EpicDatasyncService {

    void save(String fileName, long orgId, String timeZone, SynchronizationJobStatus status, EpicUploadDataType dataType);

    void updateUploadStatus(String originalFilename, SynchronizationJobStatus status);

    void updateSynchronizatioNameAndUploadStatus(String originalFilename, String synchronizatioName, SynchronizationJobStatus status);
}
