/*
 * Maps field text to DeviceStatus values and back. Parsing is left to
 * DeviceStatus.convertToEnumType, and a rejected value is reported through warnMapFailure with a
 * list of DeviceStatus.values(), giving null. toStringValue uses the object's toString, and
 * setOrgId ignores the organisation.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelDeviceStatusTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{

    @Override
    public Class getModelClass() {
        return DeviceStatus.class;
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        try {
            // Only an IllegalArgumentException from convertToEnumType is turned into a warning and
            // a null result; any other exception propagates to the caller.
            return DeviceStatus.convertToEnumType(value);
        } catch(IllegalArgumentException iae) {
            StringBuilder msg = new StringBuilder();
            msg.append(value);
            msg.append(" is not a valid DeviceStatus Type. Try ");
            appendCommaDelimitedEnums(msg, DeviceStatus.values());
            warnMapFailure(value, msg.toString());
        }
        return null;
    }

    @Override
    public String toStringValue(Object modelObject) {
        return modelObject.toString();
    }

    @Override
    public void setOrgId(long orgId) {
    }

}
