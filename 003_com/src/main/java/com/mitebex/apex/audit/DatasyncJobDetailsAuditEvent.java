/*
 * Holds the details of one synchronization job for auditing: the job's status and up to three
 * free-text parameters. The three-argument constructor stores the status and synchronization name
 * and fixes the sync level to JOB_DETAILS. Its setParamList(null) call leaves all parameters null.
 * Parameters loaded through setParamList are cut to 255 characters. The individual setParam1..3
 * setters store values as given. getParamList turns the three fields back into a list, skipping
 * nulls.
 */
package com.mitebex.apex.audit;

import com.mitebex.foundation.epic.SynchronizationJobStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatasyncJobDetailsAuditEvent extends SynchronizerAuditEvent {
    
    /**
     * Longest parameter kept by setParamList; longer entries are cut to this many characters.
     */
    private static final int PARAM_DB_LENGTH = 255;

    private String param1;
    private String param2;
    private String param3;
    private SynchronizationJobStatus jobDetailsStatus;

    
    DatasyncJobDetailsAuditEvent()  {
        
    }
    
    
    public DatasyncJobDetailsAuditEvent(Long orgId)  {
        super(orgId);
    }
    
    
    public DatasyncJobDetailsAuditEvent(String synchronizationName, SynchronizationJobStatus jobDetailsStatus, Long orgId) {
        super(orgId);
        setJobDetailsStatus(jobDetailsStatus);
        setSynchronizationName(synchronizationName);
        setSyncLevel(TelviRoSyncLevelType.JOB_DETAILS);
        setParamList(null);
    }
    

    /**
     * Builds a new list on each call from the non-null fields in field order, so list positions do
     * not always match field numbers. Example: param1 null and param2 "b" give ["b"].
     */
    public List<String> getParamList() {
        List<String> paramList = new ArrayList<String>();

        if (param1 != null)
            paramList.add(param1);
        if (param2 != null)
            paramList.add(param2);
        if (param3 != null)
            paramList.add(param3);

        return paramList;
    }

    
    /**
     * Reads only the first three entries, and StringUtils.substring passes a null entry through as
     * null. With a two-entry list, param1 and param2 are set, get(2) throws, and the catch leaves
     * param3 as it was. An empty list changes nothing, and entries after the third are ignored.
     */
    public void setParamList(List<String> params) {
        if (params != null)  {
            try {
                param1 = StringUtils.substring(params.get(0), 0, PARAM_DB_LENGTH);
                param2 = StringUtils.substring(params.get(1), 0, PARAM_DB_LENGTH);
                param3 = StringUtils.substring(params.get(2), 0, PARAM_DB_LENGTH);
            }
            catch (IndexOutOfBoundsException e) {
                // ignoring this exception and move along
            }
        }
    }

    
    @Override
    public String getAuditMessage() {
        return (super.getAuditMessage());
    }

    
    public String getParam3() {
        return param3;
    }

    
    public void setParam3(String param3) {
        this.param3 = param3;
    }

    
    public String getParam2() {
        return param2;
    }

    
    public void setParam2(String param2) {
        this.param2 = param2;
    }

    
    public String getParam1() {
        return param1;
    }

    
    public void setParam1(String param1) {
        this.param1 = param1;
    }
    

    public SynchronizationJobStatus getJobDetailsStatus() {
        return jobDetailsStatus;
    }

    
    public void setJobDetailsStatus(SynchronizationJobStatus jobDetailsStatus) {
        this.jobDetailsStatus = jobDetailsStatus;
    }

}
