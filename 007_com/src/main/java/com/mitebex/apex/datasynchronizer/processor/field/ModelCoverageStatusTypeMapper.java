/*
 * Maps field text to CoverageStatus constants and back. toModelObject looks a constant up by name;
 * when that fails it builds a message listing CoverageStatus.values(), passes it to warnMapFailure
 * and returns null. toStringValue writes the object's toString, and setOrgId does nothing because
 * the lookup uses no organisation.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelCoverageStatusTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{

    @Override
    public Class getModelClass() {
        return CoverageStatus.class;
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        try {
            // The name must match exactly, including case. A null value throws
            // NullPointerException, which this catch does not handle.
            return CoverageStatus.valueOf(value);
        } catch(IllegalArgumentException iae) {
            StringBuilder msg = new StringBuilder(value);
            msg.append(" is not a valid Status Type. Try ");
            appendCommaDelimitedEnums(msg, CoverageStatus.values());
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
