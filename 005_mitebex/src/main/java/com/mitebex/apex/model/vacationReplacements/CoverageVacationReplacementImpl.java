package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.time.Group;

/**
 * Coverage type of vacation assignment.
 */
@SuppressWarnings("serial")
public class CoverageVacationReplacementImpl extends VacationReplacementImpl implements CoverageVacationReplacement
{
    /**
     * Group receiving coverage. Neither constructor sets it, so it stays null until setCoverage is
     * called.
     */
    private Group   coverage;


    /**
     * Create new Coverage vacation replacement.
     */
    public CoverageVacationReplacementImpl()
    {
    }

    /**
     * Create coverage assignment from global assignment.
     *
     * @param globalVacationReplacement
     *            Global assignment whose name, replacement and period are copied.
     */
    public CoverageVacationReplacementImpl(GlobalVacationReplacement globalVacationReplacement)
    {
        // Only name, replacement and period are taken from the global entry. Vacationer and
        // coverage stay unset. setName ignores null, so a null global name leaves the name null.
        setName(globalVacationReplacement.getName());
        setReplacement(globalVacationReplacement.getReplacement());
        // setReplacementPeriod stores the reference it is given, so both entries hold the same
        // range object.
        setReplacementPeriod(globalVacationReplacement.getReplacementPeriod());
    }

    /**
     * @see CoverageVacationReplacement#getCoverage()
     */
    @Override
    public Group getCoverage()
    {
        return coverage;
    }

    /**
     * Set group getting coverage.
     *
     * @param coverage
     *            Group getting coverage.
     */
    @Override
    public void setCoverage(Group coverage)
    {
        this.coverage = coverage;
    }

    /**
     * @see VacationReplacement#getType()
     */
    @Override
    public VacationReplacementCategory getType()
    {
        // The type is fixed by the class and is always COVERAGE.
        return VacationReplacementCategory.COVERAGE;
    }

    /**
     * @see VacationReplacement#setType(VacationReplacementCategory)
     */
    @Override
    public void setType(VacationReplacementCategory type)
    {
        // Passing COVERAGE changes nothing. Any other value, including null, throws, so the type
        // cannot be changed through this setter.
        if (type != VacationReplacementCategory.COVERAGE)
        {
            throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_NCOV_VACR));
        }
    }
}
