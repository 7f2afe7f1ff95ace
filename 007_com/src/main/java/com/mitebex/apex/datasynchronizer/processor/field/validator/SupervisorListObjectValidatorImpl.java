/*
 * Accepts a list element only if it is a non-null, active Person, and getEventFailure names the
 * reason a rejected element failed.
 */
package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.model.Person;

public class SupervisorListObjectValidatorImpl extends TelviRoObject implements ListObjectValidator {

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.validator.ListObjectValidator#validateObject(java.lang.Object)
     */
    public boolean validateObject(Object object) {
        return (object != null)
                && (object instanceof Person)
                && (((Person) object).isActive());
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.validator.ListObjectValidator#getEventFailure(java.lang.Object)
     */
    public TelviRoSyncAuditEventType getEventFailure(Object object) {
        // The final branch assumes validateObject already failed: any Person reaching it is
        // reported as INACTIVE_PERSON, so call this only for rejected objects.
        TelviRoSyncAuditEventType result = null;
        if (object == null) {
            // A null element is reported as NOT_FOUND rather than INVALID_VALUE.
            result = TelviRoSyncAuditEventType.NOT_FOUND;
        } else if (!(object instanceof Person)) {
            result = TelviRoSyncAuditEventType.BAD_OBJECT_TYPE;
        } else {
            result = TelviRoSyncAuditEventType.INACTIVE_PERSON;
        }
        return result;
    }

}
