/*
 * Reads and writes coverage timeframes through Hibernate, mixing HibernateTemplate calls with raw
 * session queries that bind named parameters. Query texts and parameter names live in the STRINGS
 * array, restored at class load by decode and maskFor using this class's own five-value mask. The
 * static block builds the join point that attachCoverage hands to the exception logging aspect
 * before it falls back to merge. removeSchedule only sets the deleted flag and saves, so rows stay
 * in the table. Here saveOrUpdate does not flush, while persistCoverage flushes and clears the
 * whole session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of the ScheduleDAO.
 *
 */
public class ScheduleDAOImpl extends HibernateDaoSupport implements ScheduleDAO
{
    /** Masked string constants, restored when the class is loaded */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /** Join point passed to the exception logging advice */
    private static final JoinPoint.EnclosingStaticPart HANDLER_JOIN_POINT;

    /**
     * This block must follow the STRINGS declaration, since static initializers run in textual
     * order and it reads STRINGS[5] and STRINGS[6].
     */
    static
    {
        try
        {
            // The factory is tied to the class named by STRINGS[5], loaded by name, with
            // STRINGS[6] passed as its first argument.
            Factory factory = new Factory(STRINGS[6], Class.forName(STRINGS[5]));
            HANDLER_JOIN_POINT = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""),
                    STRINGS[5],
                    decode(""),
                    decode(""), "",
                    decode("")),
                    144);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class fails class initialization, so later uses of ScheduleDAOImpl raise
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    // Fields

    private LogProxy logProxy = new LogProxy(getClass());

    // Constants

    private final String QUERY_COVERAGES_BY_NAME =
         STRINGS[1];
    /**
     * These instance fields read STRINGS on each construction, which is safe to order this way
     * because class initialization has already filled the array.
     */
    private final String QUERY_COVERAGES_IN_ORG_BY_NAME =
         STRINGS[2];
     private final String QUERY_COVERAGES =
         STRINGS[4];
    // Public Methods

    /**
     *  @see com.mitebex.apex.dao.ScheduleDAO#getSchedule(long)
     */
    public CoverageTimeframe getSchedule(long id)
    {
        // The result is null when no timeframe has this id.
        return (CoverageTimeframe)getHibernateTemplate().get(CoverageTimeframeImpl.class, Long.valueOf(id));
    }
    
    /**
     *  @see com.mitebex.apex.dao.ScheduleDAO#getScheduleByName(String)
     */
    public CoverageTimeframe getScheduleByName(String name)
    {
        Session s = getSession();
        Query q = s.createQuery(QUERY_COVERAGES_BY_NAME);
        // STRINGS[0] is the name parameter, and getScheduleInOrgByName binds the same one.
        q.setString(STRINGS[0], name);
        List result = q.list();
        // When several rows match, the first in query order is returned, with no uniqueness check.
        if (result.isEmpty())
        {
            return null;
        }
        else
        {
            return (CoverageTimeframe)result.get(0);
        }
    }
    
    /**
     *  @see com.mitebex.apex.dao.ScheduleDAO#getScheduleInOrgByName(String, long)
     */
    public CoverageTimeframe getScheduleInOrgByName(String name, long organizationId)
    {
        Session s = getSession();
        Query q = s.createQuery(QUERY_COVERAGES_IN_ORG_BY_NAME);
        q.setParameter(STRINGS[0], name);
        // The organization id is boxed to Long for the named parameter STRINGS[3].
        q.setParameter(STRINGS[3], Long.valueOf(organizationId));
        List result = q.list();
        if (result.isEmpty())
        {
            return null;
        }
        else
        {
            return (CoverageTimeframe)result.get(0);
        }
    }

    /** 
     *  @see com.mitebex.apex.dao.ScheduleDAO#mergeSchedule(CoverageTimeframe)
     */
    public CoverageTimeframe mergeSchedule(CoverageTimeframe schedule)
    {
        // merge returns the session's managed copy, which may be a different object from the
        // argument.
        return getHibernateTemplate().merge(schedule);
    }
    
    /**
     * @see com.mitebex.apex.dao.ScheduleDAO#saveOrUpdate(CoverageTimeframe)
     */
    public void saveOrUpdate(CoverageTimeframe timeframe)
    {
        if (timeframe == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCH_PERSIST));
        }
        else
        {
            // No flush happens here, so the SQL is sent at the next flush or commit.
            getHibernateTemplate().saveOrUpdate(timeframe);
        }
    }

    /**
     * @see com.mitebex.apex.dao.ScheduleDAO#attachCoverage(CoverageTimeframe)
     */
    public CoverageTimeframe attachCoverage(CoverageTimeframe timeframe )
    {
        if (timeframe == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCH_GRP_ATT));
        }
        
        try
        {
            // Null was rejected above, so the null check inside saveOrUpdate cannot fire here;
            // only a DataAccessException leads to the merge fallback.
            saveOrUpdate(timeframe);
            return timeframe;
        }
        catch (DataAccessException e)
        {
            // After logging, the exception is swallowed and the caller gets the merged copy, so
            // callers must use the return value.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, HANDLER_JOIN_POINT);
            return mergeSchedule(timeframe);
        }
    }
    
    /**
     * @see com.mitebex.apex.dao.ScheduleDAO#persistCoverage(CoverageTimeframe)
     */
    public void persistCoverage(CoverageTimeframe timeframe )
    {
        // The argument is not read or null-checked. All pending session changes are written, then
        // every loaded object is detached.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * @see com.mitebex.apex.dao.ScheduleDAO#removeSchedule(CoverageTimeframe)
     */
    public void removeSchedule(CoverageTimeframe timeframe)
    {
        // Only logically delete coverages.
        if (timeframe == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCH_PERSIST));
        }
        else
        {
            // The flag is set before saving, so the row is kept and only marked deleted.
            timeframe.setIsDeleted(true);
            getHibernateTemplate().saveOrUpdate(timeframe);
        }
    }

    // Private Methods

    /**
     * Returns log proxy.
     * 
     * @return the log proxy
     */
    private LogProxy getLogProxy()
    {
        return logProxy;
    }
    
    /**
     * @see com.mitebex.apex.dao.ScheduleDAO#getAllSchedules()
     */
    public List<CoverageTimeframe> getAllSchedules()
    {
        Query queryObject = getSession().createQuery(QUERY_COVERAGES);
        
        // The raw query list is returned as a typed list without checking its elements.
        return queryObject.list();
    }    

    /**
     * Restores a string constant that is stored in masked form.
     *
     * @param masked the masked text
     * @return the plain text
     */
    private static String decode(String masked)
    {
        // Each character is XORed with a position mask cycling through five values, and applying
        // the same masks again restores the text.
        char[] chars = masked.toCharArray();
        if (chars.length == 1)
        {
            // A one-character input gets an extra XOR with 0x5b before the position mask.
            chars[0] ^= 0x5b;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= maskFor(i);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the mask applied to the character at the given position.
     *
     * @param index the character position
     * @return the mask value
     */
    private static int maskFor(int index)
    {
        // For example, position 8 gives 8 % 5 = 3 and so mask 57, while positions 4, 9 and so on
        // fall to the default mask 91.
        switch (index % 5)
        {
            case 0:
                return 116;
            case 1:
                return 126;
            case 2:
                return 106;
            case 3:
                return 57;
            default:
                return 91;
        }
    }
}
