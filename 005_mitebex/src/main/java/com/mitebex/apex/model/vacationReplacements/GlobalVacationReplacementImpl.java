/*
 * Pins a vacation replacement's category to GLOBAL: the getter always reports GLOBAL and the
 * setter accepts only that value, while name, people and period come from VacationReplacementImpl.
 */
package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.VacationReplacementCategory;

/**
 * Org-wide Vacation Replacement
 */
@SuppressWarnings("serial")
public class GlobalVacationReplacementImpl extends VacationReplacementImpl implements GlobalVacationReplacement
{
    /**
     * @see VacationReplacement#getType()
     */
    @Override
    public VacationReplacementCategory getType()
    {
        return VacationReplacementCategory.GLOBAL;
    }

    /**
     * @see VacationReplacement#setType(VacationReplacementCategory)
     */
    @Override
    public void setType(VacationReplacementCategory type)
    {
        // No type field is stored, so a GLOBAL argument changes nothing, and any other value, null
        // included, throws.
        if (type != VacationReplacementCategory.GLOBAL)
        {
            throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_NGLO_VACR));
        }
    }
}
