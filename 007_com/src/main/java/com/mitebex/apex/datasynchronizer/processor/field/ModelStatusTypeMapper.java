/*
 * Maps field text to Status constants and back. A name with no matching constant is reported
 * through warnMapFailure together with the list of Status.values(), and yields null. toStringValue
 * returns the object's toString, and setOrgId needs no organisation.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.Status;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelStatusTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{

    @Override
    public Class getModelClass() {
        return Status.class;
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        try {
            // The lookup is exact and case-sensitive. A null value escapes as NullPointerException
            // because only IllegalArgumentException is caught.
            return Status.valueOf(value);
        } catch(IllegalArgumentException iae) {
            StringBuilder msg = new StringBuilder(value);
            msg.append(" is not a valid Status Type. Try ");
            appendCommaDelimitedEnums(msg, Status.values());
            warnMapFailure(value, msg.toString());
        }
        return null;
    }

    @Override
    public String toStringValue(Object modelObject) {
        return modelObject.toString();
    }

    @Override
    public void setOrgId(long orgId) { }

}
