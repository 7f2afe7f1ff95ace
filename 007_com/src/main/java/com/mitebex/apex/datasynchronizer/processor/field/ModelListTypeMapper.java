/*
 * Converts a comma-separated list of reference keys into a Set of model objects, and writes such a
 * set back as keys. Lookups and key handling go through the injected
 * SimpleDataSynchronizationService, and each resolved object is checked by the
 * ListObjectValidator. Problems are logged as audit events, and per-item failures are also
 * submitted to the ReportKeeper under the configured field name. The service, validator, report
 * keeper and field name all come from setters and must be set before toModelObject, toStringValue
 * or setOrgId run.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.processor.field.validator.ListObjectValidator;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.datasynchronizer.services.SimpleDataSynchronizationService;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ModelListTypeMapper extends AbstractModelTypeMapper implements ModelReferenceKeyTypeMapper
{
    /**
     * toStringValue writes this token for an empty set, and toModelObject recognises it
     * case-insensitively. As a result an empty set round-trips back to an empty set instead of
     * failing as a list with no valid entries.
     */
    public static String NONE_TOKEN = "<<<NONE>>>";
    /**
     * Resolves reference keys to objects, supplies external keys and receives the organisation id.
     * getDataSynchronization and getDataSynchronizationService both return this field.
     */
    SimpleDataSynchronizationService dataSynchronization;
    ReportKeeper reportKeeper;
    ListObjectValidator listObjectValidator;
    /**
     * Field name attached to the audit events and partial-failure reports raised while mapping.
     */
    String fieldName;

    public void setDataSynchronizationService(SimpleDataSynchronizationService dataSynchronization)
    {
        this.dataSynchronization = dataSynchronization;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.ModelTypeMapper#getModelClass()
     */
    @Override
    public Class getModelClass() {
        return Set.class;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.ModelTypeMapper#toModelObject(java.lang.String)
     */
    @Override
    public Object toModelObject(String value)
    {
        // Because this is a HashSet, names that resolve to equal objects are kept once and input
        // order is not preserved.
        Set<Object> results = new HashSet<Object>();

        Object setItem;
        // An empty value splits into one empty name, which is still looked up. A null value throws
        // NullPointerException.
        for(String name : value.split(","))
        {
            name = name.trim();
            if(name.equalsIgnoreCase(NONE_TOKEN)) {
                SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.EMPTY_LIST_TOKEN_USED,
                                getFieldName(),
                                value,
                                TelviRoSyncStatusType.WARNING);
                this.getAuditSyncService().logWarnAuditEvent(sae);
                return new HashSet<>();
            }
            setItem = getDataSynchronization().getModelObjectByReferenceKey(name);
            // A rejected item is logged as a partial failure and skipped, so the remaining items
            // still map.
            if(!getListObjectValidator().validateObject(setItem)) {
                StringBuilder sb = new StringBuilder("Could not find valid ");
                sb.append(getDataSynchronization().getModelObjectClass().getName());
                sb.append(" for name: ");
                sb.append(name);

                SynchronizerAuditEvent validationEvent = SynchronizerAuditEventFactory.getFieldAuditEvent(
                        getListObjectValidator().getEventFailure(setItem),
                                getFieldName(),
                                name,
                                TelviRoSyncStatusType.PARTIAL_FAILURE);
                validationEvent.setAuditMessage(sb.toString());

                this.getAuditSyncService().logWarnAuditEvent(validationEvent);
                getReportKeeper().submitPartialFailure(getFieldName(), new HashMap<String,Object>(), sb.toString());
            } else {
                results.add(setItem);
            }
        }

        // Reached only when every name failed validation, since the NONE_TOKEN path returns
        // earlier. For example, "X,Y" with both rejected logs an error and throws instead of
        // returning an empty set.
        if(results.isEmpty()) {
            StringBuilder sb = new StringBuilder("No valid ");
            sb.append(getDataSynchronization().getModelObjectClass().getName());
            sb.append(" specified: ");
            sb.append(value);
            SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.INVALID_VALUE,
                            getFieldName(),
                            value,
                            TelviRoSyncStatusType.FAILURE);
            sae.setAuditMessage(sb.toString());
            this.getAuditSyncService().logErrorAuditEvent(sae);
            throw new TelviRoNotFoundException(sb.toString());
        }
        return results;
    }

    public String toStringValue(Object modelObject)
    {
        boolean addComma = false;
        if(modelObject instanceof Set<?>)
        {
            Set<Object> set = (Set<Object>)modelObject;
            //beef up the buffer, by avg value length
            StringBuffer results = new StringBuffer(set.size() * 100);
            for(Object set_member : set)
            {
                if(addComma) {
                    results.append(',');
                } else {
                    addComma = true;
                }
                // Members are joined in the set's iteration order, separated by commas with no
                // spaces.
                String referenceKey = getDataSynchronization().getExternalKey(set_member);
                if(referenceKey == null || referenceKey.length() == 0) {
                    // Only a DataSynchronizationService can create keys here. It generates one,
                    // stores it on the member and saves the member, so converting to text can
                    // persist changes.
                    if(getDataSynchronizationService() instanceof DataSynchronizationService) {
                        DataSynchronizationService ds = (DataSynchronizationService)getDataSynchronizationService();
                        referenceKey = ds.generateExternalKey(set_member);
                        ds.setExternalKey(set_member, referenceKey);
                        ds.saveOrUpdate(set_member);
                    } else {
                        this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                                TelviRoSyncAuditEventType.NO_EXTERNAL_KEY,
                                TelviRoSyncStatusType.FAILURE));

                        // Without a key the member cannot be written, so a failure audit event is
                        // saved and the whole conversion stops.
                        throw new TelviRoBadModelObjectException("External Key cannot be generated for, "+set_member.getClass());
                    }
                }
                results.append(referenceKey);
            }
            String strResult = results.toString();
            // An empty set appends nothing, so the result becomes NONE_TOKEN.
            if(StringUtility.isEmptyString(strResult)) {
                strResult = NONE_TOKEN;
            }
            return strResult;
        }

        // Any non-Set input is saved as an invalid-value audit event before the exception is
        // thrown.
        this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                            TelviRoSyncAuditEventType.INVALID_VALUE,
                            TelviRoSyncStatusType.FAILURE));
        throw new TelviRoBadModelObjectException("Bad Object type received for processing: "+modelObject.getClass().toString()+" received when: "+Set.class.toString()+ " expected.");
    }

    public void setOrgId(long orgId) {
        // Passes the organisation to the synchronization service, which therefore must be set
        // before this call.
        this.getDataSynchronization().setOrgId(orgId);
    }

    protected SimpleDataSynchronizationService getDataSynchronization() {
        return dataSynchronization;
    }

    /**
     * @return the reportKeeper
     */
    public ReportKeeper getReportKeeper() {
        return reportKeeper;
    }

    /**
     * @param reportKeeper the reportKeeper to set
     */
    public void setReportKeeper(ReportKeeper reportKeeper) {
        this.reportKeeper = reportKeeper;
    }

    /**
     * @return the listObjectValidator
     */
    public ListObjectValidator getListObjectValidator() {
        return listObjectValidator;
    }

    /**
     * @param listObjectValidator the listObjectValidator to set
     */
    public void setListObjectValidator(ListObjectValidator listObjectValidator) {
        this.listObjectValidator = listObjectValidator;
    }

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public SimpleDataSynchronizationService getDataSynchronizationService() {
        return this.dataSynchronization;
    }
}
