/*
 * Maps a boolean IS_ROUND_ROBIN field onto a TeamType. Strings in
 * ModelBooleanTypeMapper.BooleanMap.TRUE give EVENT_BASED_ROUND_ROBIN, and strings in FALSE give
 * BASIC. Anything else is passed to warnMapFailure and mapped to null. Writing back produces "N"
 * for BASIC and "Y" otherwise, and no organisation context is used.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.model.TeamType;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ModelIsRoundRobinTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper{


    @Override
    public Class getModelClass() {
        return TeamType.class;
    }

    @Override
    public void setOrgId(long orgId)
    {
        //DO NOTHING!!!!!
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        Boolean isRoundRobin = null;
        // TRUE is checked before FALSE, so a string present in both collections maps to
        // EVENT_BASED_ROUND_ROBIN.
        if(ModelBooleanTypeMapper.BooleanMap.TRUE.getStringValues().contains(value))
        {
            isRoundRobin = true;
        }
        else if(ModelBooleanTypeMapper.BooleanMap.FALSE.getStringValues().contains(value))
        {
            isRoundRobin = false;
        }
        else {
            StringBuilder msg = new StringBuilder();
            msg.append(value);
            msg.append(" is not a valid value for IS_ROUND_ROBIN. Try ");
            msg.append("'Y' or 'N'.");
            warnMapFailure(value, msg.toString());
            return null;
        }
        return isRoundRobin ? TeamType.EVENT_BASED_ROUND_ROBIN : TeamType.BASIC;
    }

    @Override
    public String toStringValue(Object modelObject) {
        TeamType type = (TeamType) modelObject;
        // Every TeamType other than BASIC is written as "Y", not only EVENT_BASED_ROUND_ROBIN. A
        // null modelObject throws NullPointerException, and a non-TeamType throws
        // ClassCastException.
        if(type.equals(TeamType.BASIC))
        {
            return "N";
        }
        return "Y";
    }
}
