/*
 * Maps field text to ScheduleFrequency constants and back. Input is upper-cased before the lookup,
 * and any failure is reported through warnMapFailure with the list of ScheduleFrequency.values(),
 * returning null. toStringValue uses the object's toString, and setOrgId is a no-op.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelScheduleFrequencyTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{

    @Override
    public Class getModelClass() {
        return ScheduleFrequency.class;
    }

    @Override
    public void setOrgId(long orgId) { }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        try {
            // Upper-casing lets "x" and "X" resolve alike. Because Exception is caught, the
            // NullPointerException from a null value also becomes a warning and a null result.
            return ScheduleFrequency.valueOf(value.toUpperCase());
        } catch(Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(value);
            msg.append(" is not a valid Schedule Frequnecy type. Try ");
            appendCommaDelimitedEnums(msg, ScheduleFrequency.values());
            warnMapFailure(value, msg.toString());
        }
        return null;
    }

    @Override
    public String toStringValue(Object modelObject)
    {
        return modelObject.toString();
    }

}
