/*
 * Accepts any non-null list element; getEventFailure reports INVALID_VALUE for null and returns
 * null for anything else, so a null result means no failure.
 */
package com.mitebex.apex.datasynchronizer.processor.field.validator;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;

public class NonNullListObjectValidatorImpl implements ListObjectValidator {

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.validator.ListObjectValidator#validateObject(java.lang.Object)
     */
    public boolean validateObject(Object object) {
        // No type or content check is made, so any object passes.
        return (object != null);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.field.validator.ListObjectValidator#getEventFailure(java.lang.Object)
     */
    public TelviRoSyncAuditEventType getEventFailure(Object object) {
        if (object == null) {
            return TelviRoSyncAuditEventType.INVALID_VALUE;
        }
        return null;
    }

}
