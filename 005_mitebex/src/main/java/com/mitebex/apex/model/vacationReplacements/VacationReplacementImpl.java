package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Base implementation of a person replacing another during a replacement period.
 */
public abstract class VacationReplacementImpl extends TelviRoObject implements VacationReplacement, Comparable
{
    /**
     * Sort replacements by their {@link #getReplacementPeriod() replacement period}
     */
    public static class VacationReplacementPeriodComparator implements Comparator<VacationReplacement>
    {
        /**
         * @see VacationReplacement#getReplacementPeriod()
         */
        @Override
        public int compare(VacationReplacement vacation1, VacationReplacement vacation2)
        {
            // A null on either side is reported as ClassCastException, not NullPointerException.
            if (vacation1 == null || vacation2 == null) { throw new ClassCastException(new LogProxy(
                            VacationReplacementPeriodComparator.class).logString(LogMessages.INVALID_VACR_NULL_COMPARE)); }
            // Ordering comes entirely from DateRange.compareTo. An entry with no period is
            // compared using the empty DateRangeImpl that the getter creates.
            return vacation1.getReplacementPeriod().compareTo(vacation2.getReplacementPeriod());
        }
    }

    /** ID of this vacation assignment */
    protected long            id;

    /** Name of the vacation assignment */
    protected String          name;

    /** Person on vacation */
    protected Person          vacationer;

    /** Replacing person */
    protected Person          replacement;

    /** Date range within which the vacation replacement is valid */
    protected DateRange       replacementPeriod;

    /**
     * Nullable. Null means no value has been set.
     */
    private Long webUpdated;
    
    /**
     * Get ID.
     *
     * @return ID.
     */
    public long getId()
    {
        return id;
    }

    /**
     * Set ID.
     *
     * @param id
     *            ID to set.
     */
    public void setId(long id)
    {
        this.id = id;
    }


    /**
     * @see VacationReplacement#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @see VacationReplacement#setName(String)
     */
    @Override
    public void setName(String name)
    {
        // A null name is ignored and the previous value is kept. On a fresh object that previous
        // value is null.
        if (name != null)
        {
            this.name = name;
        }
    }

    /**
     * @see VacationReplacement#getVacationer()
     */
    @Override
    public Person getVacationer()
    {
        return vacationer;
    }

    /**
     * @see VacationReplacement#setVacationer(Person)
     */
    @Override
    public void setVacationer(Person vacationer)
    {
        this.vacationer = vacationer;
    }

    /**
     * @see VacationReplacement#getReplacement()
     */
    @Override
    public Person getReplacement()
    {
        return replacement;
    }

    /**
     * @see VacationReplacement#setReplacement(Person)
     */
    @Override
    public void setReplacement(Person replacement)
    {
        this.replacement = replacement;
    }

    /**
     * @see VacationReplacement#getReplacementPeriod()
     */
    @Override
    public DateRange getReplacementPeriod()
    {
        // Created on first access, so callers never get null back. Even after
        // setReplacementPeriod(null), the next get installs a new empty range.
        if (replacementPeriod == null)
        {
            replacementPeriod = new DateRangeImpl();
        }
        return replacementPeriod;
    }

    /**
     * Set replacement date range.
     *
     * @param period
     *            replacement DateRange to set.
     */
    public void setReplacementPeriod(DateRange period)
    {
        replacementPeriod = period;
    }

    /**
     * @see VacationReplacement#isActive(Date)
     */
    @Override
    public boolean isActive(Date checkDate)
    {
        return getReplacementPeriod().inRange(checkDate);
    }

    /**
     * @see VacationReplacement#isActive(DateRange)
     */
    @Override
    public boolean isActive(DateRange period)
    {
        return getReplacementPeriod().overlaps(period);
    }

    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object o)
    {
        // Throws ClassCastException for anything that is not a VacationReplacementImpl. The other
        // entry's name is compared with this one's, so sorting is by name descending. For example,
        // with this name "a" and the other name "b", "b".compareTo("a") > 0, so "a" sorts after
        // "b".
        VacationReplacementImpl obj = (VacationReplacementImpl) o;
        return obj.getName().compareTo(getName());
    }

    /**
     * @see TelviRoObject#registerRequired()
     */
    public List<Object> registerRequired()
    {
        // The name may be null here, but the period never is, because the getter creates it.
        return createRequiredList(new Object[] { this.getName(), this.getReplacementPeriod() });
    }

    /**
     * @see TelviRoObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates()
    {
        // Equality rests on name, replacement, period and vacationer. id and webUpdated are not
        // part of it.
        return createEquatesList(new Object[] { this.getName(), this.getReplacement(), this.getReplacementPeriod(),
                this.getVacationer() });
    }

	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
    /**
     * Comparator for replacement periods.
     *
     * @return comparator.
     */
    public static Comparator<VacationReplacement> getPeriodComparator()
    {
        return new VacationReplacementPeriodComparator();
    }

}
