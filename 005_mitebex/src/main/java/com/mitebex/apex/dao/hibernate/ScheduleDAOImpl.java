package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 *  Hibernate Data Access Object
 * 
 * Schedule Dao
 * Schedule is an element of the scheduling 
 */

public class ScheduleDAOImpl extends HibernateDaoSupport implements
		ScheduleDAO {
	/**
	 * Log product
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Schedule names are not unique across organizations. A lookup by name alone can match several
	 * rows.
	 */
	private final String QUERY_COVERAGES_BY_NAME = "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov where cov.name = :covName";
	private final String QUERY_COVERAGES_IN_ORG_BY_NAME = "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov where cov.name = :covName " +
			"and cov.owner.organization.id = :orgId";
	private final String QUERY_COVERAGES = "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov ";

	/**
	 * Condition: The schedule identified scheduleId exists Return: All items in
	 * the schedule hierarchy (Days, etc....)
	 * 
	 * @param scheduleId
	 * @return
	 */
	public CoverageTimeframe getSchedule(long scheduleId) {
		return (CoverageTimeframe) this.getHibernateTemplate().get(
				CoverageTimeframeImpl.class, scheduleId);
	}
	
	/**
	 * Find the schedule by name. 
	 * 
	 * @param name of the schedule
	 */
	public CoverageTimeframe getScheduleByName(String name) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_COVERAGES_BY_NAME);
		query.setString("covName", name);
		List<CoverageTimeframe> list = query.list();
		// An unknown name gives null. With several matches the first row returned is used, and the
		// query fixes no order.
		if (list.isEmpty())
			return null;
		else
			return list.get(0);
	}
	
	/**
	 * Find the schedule in an organization by name. 
	 * 
	 * @param name of the schedule
	 */
	public CoverageTimeframe getScheduleInOrgByName(String name, long orgId) {
		Session session = getSession();
		Query query = session.createQuery(QUERY_COVERAGES_IN_ORG_BY_NAME);
		query.setParameter("covName", name);
		// The organization is reached through the owner, which is an implicit inner join.
		// Coverages without an owner or organization never match.
		query.setParameter("orgId", orgId);           
		List<CoverageTimeframe> list = query.list();
		if (list.isEmpty())
			return null;
		else
			return list.get(0);
	}

	/**
	 * Description: Merge the NEW schedule into the session will pull 
	 * 				in all elements referenced in the unmerged schedule.
	 * 
	 * 
	 * Condition:   Schedule exists 
	 * Return:      Gets the persistent version of schedule 
	 * 
	 * Use the "this" reference not the 
	 * unmergedSchedule. The "this" reference has all of the elements
	 * in place for the schedule.
	 * 
	 * @param unmergedSchedule - converted session detached instance
	 */
	public CoverageTimeframe mergeSchedule(CoverageTimeframe unmergedSchedule) {
		return (CoverageTimeframe) this.getHibernateTemplate().merge(
				unmergedSchedule);
	}

	/**
	 * Condition: Schedule is not null. The hibernate context is appropriately
	 * set up Return: Schedule is saved to the context. It may be persisted to
	 * the context later.
	 * 
	 */
	public void saveOrUpdate(CoverageTimeframe schedule) {
		
		if (null == schedule)
			throw new TelviRoCouldNotSaveOrUpdateException(this
					.getLogProxy().logString(LogMessages.INVALID_SCH_PERSIST));

		// The schedule is only registered with the session. Rows are written when the session is
		// flushed.
		this.getHibernateTemplate().saveOrUpdate(schedule);
	}

	/**
	 * Condition: schedule exists in the live or a newly merged hibernate
	 * context. It should have the entire structure of the schedule
	 * 
	 * Return: It is the same as calling saveOrUpdate
	 * 
	 */
	public CoverageTimeframe attachCoverage(CoverageTimeframe coverage) {
		
		if (null == coverage)
			throw new TelviRoCouldNotSaveOrUpdateException(this
					.getLogProxy().logString(LogMessages.INVALID_SCH_GRP_ATT));

		// If saveOrUpdate fails, for example because another instance with the same id is already
		// in the session, the merged copy is returned. Callers must continue with the returned
		// object.
		try {
			this.saveOrUpdate(coverage);
			return coverage;
		} catch (DataAccessException e) {
			/* See if we need to refresh the schedule */
			return this.mergeSchedule(coverage);
		}	
	}

	/**
	 * Condition: schedule is valid. User has the permissions necessary to
	 * persist the changes (checked in callers)
	 * 
	 * Return: flush and clear
	 * 
	 */
	public void persistCoverage(CoverageTimeframe schedule){
		
		// flush writes every pending change in the session, not only this schedule. clear then
		// detaches all loaded objects.
		this.getHibernateTemplate().flush();
		this.getHibernateTemplate().clear();		
	}

/**
 * Remove the schedule object from persistence
 * by marking it as deleted
 */

public void removeSchedule(CoverageTimeframe schedule) {
	if (null == schedule)
		throw new TelviRoCouldNotSaveOrUpdateException(this
				.getLogProxy().logString(LogMessages.INVALID_SCH_PERSIST));
	// The row is kept and only flagged. None of the queries in this class filter on this flag.
	schedule.setIsDeleted(true);
	this.getHibernateTemplate().saveOrUpdate(schedule);
}


	private LogProxy getLogProxy() {
		return this.logProxy;
	}

	/**
	 * Get all schedules
	 * 
	 * @return all coverage timeframes
	 */
	public List<CoverageTimeframe> getAllSchedules() {
		// All coverages are returned, including those flagged as deleted.
		Query q = this.getSession().createQuery(QUERY_COVERAGES);
		List<CoverageTimeframe> tf = null;
		tf = q.list();
		return tf;
	}

}
