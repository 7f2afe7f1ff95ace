/*
 * Base for proxies that stand in for model objects during synchronization. Subclasses fill their
 * string-form values from the wrapped object in retrieveInternalState. When a value cannot be
 * used, they call throwProxyFieldException, which builds a field-level failure event and throws it
 * inside a TelviRoProxyException.
 */
package com.mitebex.apex.datasynchronizer.proxyobjects;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.io.Serializable;

/**
 * Base of the proxy objects: a proxy stands for a model object whose values the staging tables
 * hold in another form (dates, times and durations as strings). The field synchronizers work on
 * the proxy; the proxy builds the model object from its values.
 */
public abstract class AbstractDataSyncProxy implements SynchronizableModelObject, Serializable {

    /**
     * Fills the proxy's own values from the wrapped model object.
     */
    protected abstract void retrieveInternalState();

    /**
     * Reports a value that cannot be used: the audit event for the field travels with the thrown
     * TelviRoProxyException, whose catcher logs it.
     */
    protected void throwProxyFieldException(String fieldName, String fieldValue, String message) {
        // The factory takes the field name and value through static setters, so both are set
        // before the event is requested from it.
        SynchronizerAuditEventFactory.setFieldName(fieldName);
        SynchronizerAuditEventFactory.setFieldValue(fieldValue);
        // The event is always built at FIELD level with INVALID_VALUE and FAILURE, whatever the
        // field.
        SynchronizerAuditEvent fieldErrorEvent = SynchronizerAuditEventFactory
                .getAuditEvent(TelviRoSyncLevelType.FIELD, TelviRoSyncAuditEventType.INVALID_VALUE,
                        TelviRoSyncStatusType.FAILURE);
        // The caller's message replaces the event's audit message, and TelviRoProxyException then
        // uses it as its exception message as well.
        fieldErrorEvent.setAuditMessage(message);
        // The method always throws and never returns normally.
        throw new TelviRoProxyException(fieldErrorEvent);
    }
}
