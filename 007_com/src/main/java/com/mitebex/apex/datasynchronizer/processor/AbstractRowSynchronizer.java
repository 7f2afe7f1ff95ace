/*
 * Holds the shared state and helpers for row-level synchronization: a keyed map of field
 * synchronizers, the org, table, timestamp and data sources, and a failure counter checked against
 * a limit. Subclasses read only the enabled field synchronizers through getFieldSynchronizers, and
 * helpers log field-level audit events and build the exception that the caller then throws.
 * performRowValidation runs an optional validator over the model object and aborts the row by
 * exception when it reports an event. setFieldSynchronizers must be called before setOrgId,
 * getFieldSynchronizers or resetFieldSynchronizer, since all of them read that map.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoErrorLimitExceededException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.validator.PreCommitRowValidator;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractRowSynchronizer extends TelviRoObject implements RowSynchronizer {

    /**
     * Keyed by field name and holds both enabled and disabled synchronizers; only
     * resetFieldSynchronizer iterates over all of them.
     */
    private Map<String, FieldSynchronizer> fieldSynchronizers;
    private DataSynchronizationService dataSynchronizationService;
    private long orgId;
    private String tableName;
    private Timestamp processTimestamp;
    /**
     * Nothing in this class resets it, so it keeps counting across every row handled by this
     * instance.
     */
    private long failureCount = 0;
    /**
     * A negative value turns the limit off; left at its default of 0, the very first failure
     * throws.
     */
    private long failureLimit;
    private ReportKeeper reportKeeper;
    private TelviRoDataSource stagingDataSource;
    private boolean isExternallyOwned;
    private AuditSyncService AuditSyncService;
    private PreCommitRowValidator preCommitRowValidator;

    public Map<String, FieldSynchronizer> getFieldSynchronizers() {
        // A fresh map is built on each call, so callers can't enable or remove entries through it;
        // LinkedHashMap keeps the source map's iteration order.
        Map<String, FieldSynchronizer> filteredSynchronizers = new LinkedHashMap<String, FieldSynchronizer>();

        for (String key : this.fieldSynchronizers.keySet()) {
            FieldSynchronizer fs = fieldSynchronizers.get(key);
            if (fs.isEnabled()) {
                filteredSynchronizers.put(key, fs);
            }
        }

        return filteredSynchronizers;
    }

    public void setFieldSynchronizers(final Map<String, FieldSynchronizer> fieldSynchronizers) {
        this.fieldSynchronizers = fieldSynchronizers;
    }

    public DataSynchronizationService getDataSynchronizationService() {
        return dataSynchronizationService;
    }

    public void setDataSynchronizationService(final DataSynchronizationService dataSynchronizationService) {
        this.dataSynchronizationService = dataSynchronizationService;
    }

    public long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(final long orgId) {
        this.orgId = orgId;
        // Only the synchronizers enabled at this moment receive the org id; disabled ones keep
        // their old value even after resetFieldSynchronizer re-enables them.
        for (FieldSynchronizer fieldSynchronizer : this.getFieldSynchronizers().values()) {
            fieldSynchronizer.setOrgId(orgId);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Timestamp getProcessTimestamp() {
        return this.processTimestamp;
    }

    public void setProcessTimestamp(final Timestamp processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public long getFailureCount() {
        return this.failureCount;
    }

    public void incrementFailureCount(final Throwable ex) {
        // Counts before comparing: with a limit of 2, failures 1 and 2 pass, and the third (count
        // 3 > 2) writes the TOO_MANY_ERRORS audit event and throws with the triggering exception
        // as cause.
        this.failureCount++;
        if ((this.failureCount > this.failureLimit) && (this.failureLimit >= 0)) {
            this.getAuditSyncService().saveOrUpdateAuditEvent(
                    SynchronizerAuditEventFactory.getAuditEvent(
                            TelviRoSyncLevelType.ROW,
                            TelviRoSyncAuditEventType.TOO_MANY_ERRORS,
                            TelviRoSyncStatusType.FAILURE));
            throw new TelviRoErrorLimitExceededException("Too many errors generated.  Processing halted.", ex);
        }
    }

    protected TelviRoCouldNotSaveOrUpdateException buildTargetNameTakenException(String targetName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Target Name: ").append(targetName);
        sb.append(" already in use.");

        // Returns rather than throws, so callers write throw buildTargetNameTakenException(name);
        // a name X gives the message "Target Name: X already in use."
        return this.logAndBuildInvalidValue(sb.toString());

    }

    protected TelviRoCouldNotSaveOrUpdateException buildWebLoginTakenException(String webLogin) {
        StringBuilder sb = new StringBuilder();
        sb.append("Web Login: ").append(webLogin);
        sb.append(" already in use.");
        return this.logAndBuildInvalidValue(sb.toString());
    }

    protected TelviRoCouldNotSaveOrUpdateException buildPhoneLoginTakenException(String phoneLogin) {
        StringBuilder sb = new StringBuilder();
        sb.append("Phone Login: ").append(phoneLogin);
        sb.append(" already in use.");
        return this.logAndBuildInvalidValue(sb.toString());
    }

    protected TelviRoCouldNotSaveOrUpdateException logAndBuildInvalidValue(final String message) {
        SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                TelviRoSyncLevelType.FIELD,
                TelviRoSyncAuditEventType.INVALID_VALUE,
                TelviRoSyncStatusType.FAILURE);

        sae.setAuditMessage(message);
        // The audit event is logged as soon as the exception is built, whether or not the caller
        // throws it.
        this.getAuditSyncService().logErrorAuditEvent(sae);

        return new TelviRoCouldNotSaveOrUpdateException(message);
    }

    protected void performRowValidation(Object modelObject) {
        // With no validator configured, rows pass without any row-level check.
        if (this.getPreCommitRowValidator() != null) {

            // The validator sees only the enabled field synchronizers; a null result means the row
            // passed.
            SynchronizerAuditEvent rowValidationEvent = this.getPreCommitRowValidator().validate(
                    modelObject,
                    this.getOrgId(),
                    this.getFieldSynchronizers());

            if (rowValidationEvent != null) {

                // Logged before throwing so the failure is recorded even if a caller catches the
                // exception, whose message is the event's audit message.
                this.getAuditSyncService().logErrorAuditEvent(rowValidationEvent);
                throw new TelviRoCouldNotSaveOrUpdateException(rowValidationEvent.getAuditMessage());
            }
        }
    }

    public void setFailureLimit(long failureLimit) {
        this.failureLimit = failureLimit;
    }

    public ReportKeeper getReportKeeper() {
        return reportKeeper;
    }

    public void setReportKeeper(ReportKeeper reportKeeper) {
        this.reportKeeper = reportKeeper;
    }

    public TelviRoDataSource getStagingDataSource() {
        return stagingDataSource;
    }

    public void setStagingDataSource(TelviRoDataSource stagingDataSource) {
        this.stagingDataSource = stagingDataSource;
    }

    public boolean getIsExternallyOwned() {
        return isExternallyOwned;
    }

    public void setIsExternallyOwned(boolean isExternallyOwned) {
        this.isExternallyOwned = isExternallyOwned;
    }

    public AuditSyncService getAuditSyncService() {
        return this.AuditSyncService;
    }

    public void setAuditSyncService(AuditSyncService AuditSyncService) {
        this.AuditSyncService = AuditSyncService;
    }

    public void resetFieldSynchronizer() {
        // Iterates the raw map, not the filtered view, so disabled synchronizers are re-enabled
        // too.
        for (FieldSynchronizer fs : this.fieldSynchronizers.values()) {
            fs.setEnabled(true);
        }
    }

    public PreCommitRowValidator getPreCommitRowValidator() {
        return this.preCommitRowValidator;
    }

    public void setPreCommitRowValidator(PreCommitRowValidator preCommitRowValidator) {
        this.preCommitRowValidator = preCommitRowValidator;
    }
}
