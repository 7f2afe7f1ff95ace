/*
 * Links a CustomValue model object to a Person resolved from the incoming value, and returns null
 * when the property is read. The string is defaulted and then converted to a Person by the model
 * type mapper. If no person is found, a FIELD-level MISSING_REQUIRED audit event is logged and an
 * exception is thrown; otherwise the custom value is added to that person.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingReferenceException;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Person;

public class EnterpriseCustomValueUserFieldSynchronizerImpl extends EnterpriseFieldSynchronizerImpl {

    @Override
    public String getModelPropertyValue() {
    	// There is no value to read back, so reads always give null.
    	return null;
    }

    @Override
    public void setModelPropertyValue(final String value) {
    	final CustomValue customValue = (CustomValue) this.getModelObject();
        Person person =
				(Person) this.getModelTypeMapper().toModelObject(this.getFieldDefaulter().defaultValue(value));

        // The message shows the raw value passed in, not the defaulted value that was looked up.
        if (person == null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Cannot find person with external key: ").append(value);

            final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                TelviRoSyncAuditEventType.MISSING_REQUIRED, TelviRoSyncStatusType.FAILURE);
            sae.setAuditMessage(sb.toString());
            this.getAuditSyncService().logErrorAuditEvent(sae);

            throw new TelviRoMissingReferenceException(sb.toString());
        }

        try {
        	// Any failure while adding the value is wrapped with the SET direction and the
        	// CustomValue class.
        	person.addCustomValue(customValue);
        } catch (final Exception e) {
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), CustomValue.class.toString(), PropertyDirection.SET, e);
        }
    }
}
