/*
 * Declares storage for data sync upload records keyed by file name: save creates a record with
 * org, timezone, status and data type, and the two update methods change its status, or its status
 * and synchronization name.
 */
package com.mitebex.apex.dao;

import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;
import java.util.List;
import java.util.Map;

public interface EpicDatasyncDAO {

    void save(String fileName, long orgId, String timezone, SynchronizationJobStatus status, EpicUploadDataType dataType);

    void updateUploadStatus(String fileName, SynchronizationJobStatus status);

    void updateSynchronizatioNameAndUploadStatus(String fileName, String synchronizationName, SynchronizationJobStatus status);

    Map<String, Boolean> hasErrors(List<String> synchronizerNames);
}
