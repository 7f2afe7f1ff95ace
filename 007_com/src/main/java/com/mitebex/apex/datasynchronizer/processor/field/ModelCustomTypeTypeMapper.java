/*
 * Maps field text to CustomType constants and back. A failed lookup becomes a warning, built from
 * the value and CustomType.values(), passed to warnMapFailure, and the method returns null.
 * toStringValue returns the object's toString, and setOrgId is empty because no organisation
 * context is involved.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.CustomType;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelCustomTypeTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{

    @Override
    public Class getModelClass() {
        return CustomType.class;
    }

    @Override
    public void setOrgId(long orgId) {
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        try {
            // An exact, case-sensitive constant name is required. Null input raises
            // NullPointerException rather than the caught IllegalArgumentException.
            return CustomType.valueOf(value);
        } catch(IllegalArgumentException iae) {
            StringBuilder msg = new StringBuilder(value);
            msg.append(" is not a valid Custom Field Type Type. Try ");
            appendCommaDelimitedEnums(msg, CustomType.values());
            warnMapFailure(value, msg.toString());
        }
        return null;
    }

    @Override
    public String toStringValue(Object modelObject) {
        return modelObject.toString();
    }

}
