/*
 * Converts between staging strings and CredentialType constants, accepting only constants whose
 * isWebCredential is true. toModelObject parses by constant name and turns a rejected value into a
 * logged warning and a null result. toStringValue rejects a null, non-CredentialType or non-web
 * object by saving a FIELD-level INVALID_VALUE failure audit event and then throwing
 * TelviRoBadModelObjectException.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelWebLoginTypeTypeMapperImpl extends AbstractModelTypeMapper implements ModelTypeMapper {

    @Override
    public Class getModelClass() {
        return CredentialType.class;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.ModelTypeMapper#toModelObject(java.lang.String)
     */
    @SuppressExceptionLogging
    @Override
    public Object toModelObject(String value) {
        // A null value maps to null with no warning, unlike an unknown or non-web name.
        if (value == null) {
            return null;
        }
        try {
        	// valueOf matches the exact constant name, case included, and throws
        	// IllegalArgumentException for anything else, which the catch turns into the same
        	// logging path as a non-web constant.
        	CredentialType discoverySource = CredentialType.valueOf(value);
            if (discoverySource.isWebCredential()) {
                return discoverySource;
            }
        } catch (IllegalArgumentException e) {
            // fall through - the failure is logged below.
        }
        
        // Reached both for unknown names and for valid constants that are not web credentials.
        logFailure(value);
        return null;
    }
    
    private void logFailure(String value){
        StringBuilder messageBuffer = new StringBuilder();
        messageBuffer.append(value);
        messageBuffer.append(" is not a valid Web Login Type. Try ");
        // The hint lists only the WEB_CREDENTIALS constants, so the warning names the values this
        // mapper accepts.
        appendCommaDelimitedEnums(messageBuffer, CredentialType.WEB_CREDENTIALS.toArray());
        warnMapFailure(value, messageBuffer.toString());
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.ModelTypeMapper#toStringValue(java.lang.Object)
     */
    @Override
    public String toStringValue(Object modelObject) {
        if (modelObject == null) {
            // Each rejection branch saves its audit event before throwing, so the failure is
            // recorded even though the caller gets an exception.
            getAuditSyncService()
                    .saveOrUpdateAuditEvent(
                            SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                                    TelviRoSyncAuditEventType.INVALID_VALUE, TelviRoSyncStatusType.FAILURE));
            throw new TelviRoBadModelObjectException("Bad Web Login Object received for process: null.");
        }
        if (!(modelObject instanceof CredentialType)) {
            getAuditSyncService()
                    .saveOrUpdateAuditEvent(
                            SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                                    TelviRoSyncAuditEventType.INVALID_VALUE, TelviRoSyncStatusType.FAILURE));
            throw new TelviRoBadModelObjectException("Bad Object type received for processing: "
                    + modelObject.getClass().toString() + " received when: "
                    + CredentialType.class.toString() + " expected.");
        }
        if (!((CredentialType) modelObject).isWebCredential()) {
        	getAuditSyncService()
            .saveOrUpdateAuditEvent(
                    SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                            TelviRoSyncAuditEventType.INVALID_VALUE, TelviRoSyncStatusType.FAILURE));
            throw new TelviRoBadModelObjectException("Bad Object type received for processing: "
                    + modelObject.toString() + " received and it is not a Web Login Credential.");
        }
        // The result is the enum's toString, produced only for web credential constants.
        return modelObject.toString();
    }

    /**
     * The org id plays no part in this mapping, so it is not stored.
     */
    @Override
    public void setOrgId(long orgId) {
    }
}
