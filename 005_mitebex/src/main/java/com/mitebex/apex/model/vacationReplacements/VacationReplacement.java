package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.time.DateRange;

import java.util.Date;

/**
 * A person replacing another for a specified amount of time.
 */
public interface VacationReplacement extends AuditableModelObject
{
    /**
     * Get vacation assignment name.
     *
     * @return Vacation Name
     */
    public String getName();

    /**
     * Set vacation assignment name.
     *
     * @param name
     *            Vacation Name
     */
    public void setName(String name);

    /**
     * Get type of vacation assignment.
     *
     * @return Vacation type.
     */
    public VacationReplacementCategory getType();

    /**
     * Set type of vacation.
     *
     * @param type
     *            Vacation type.
     */
    public void setType(VacationReplacementCategory type);

    /**
     * Get the person on vacation.
     *
     * @return vacationing {@link Person}.
     */
    public Person getVacationer();

    /**
     * Set the person on vacation.
     *
     * @param vacationer
     *            vacationing {@link Person}.
     */
    public void setVacationer(Person vacationer);

    /**
     * Get the replacing person.
     *
     * @return replacing {@link Person}.
     */

    public Person getReplacement();

    /**
     * Set the replacing person.
     *
     * @param replacement
     *            replacing {@link Person}.
     */

    public void setReplacement(Person replacement);

    /**
     * Get replacement time period (date range)
     * 
     * @return {@link DateRange} for replacement period
     */
    public DateRange getReplacementPeriod();

    /**
     * Check if entry is active at given time.
     *
     * @param checkDate
     *            Any date to check
     * @return true if given date is in date range.
     *
     */
    public boolean isActive(Date checkDate);

    /**
     * Check if entry is active in given range.
     *
     * @param period
     *            DateRange to check against
     * @return true if range & replacement range overlap
     */
    public boolean isActive(DateRange period);
}
