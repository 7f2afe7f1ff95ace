package com.mitebex.apex.services;

import com.mitebex.apex.audit.PurgeAuditEvent;
import com.mitebex.apex.audit.PurgeType;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DatabaseManagementService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Service to handle business logic for the database management view.
 *
 */
public class DatabaseManagementServiceImpl implements DatabaseManagementService {
	private DatabaseManagementDAO databaseManagementDAO;
	private MessageDAO messageDAO;
	private AuditService auditService;
	private ScheduleDAO scheduleDAO;
	private TeamDAO teamDAO;
	private LowUseUserDAO lowUseUserDAO;
	
	private static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	
	private TelviRoSupportedDBMS currentDBMS;
	
	/**
	 * 86,400,000 ms. The int product fits, so the multiplication does not overflow before widening
	 * to long.
	 */
	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	/**
	 * A fixed 30-day month, 2,592,000,000 ms, used only to turn a retention period into whole
	 * months.
	 */
	private static final long MONTH_IN_MILLIS = DAY_IN_MILLIS * 30;

	/**
	 * Returns whether partition pruning is available.
	 * @return
	 */
	public Boolean isPartitionInUse() {
		return getAuditService().isPartitionPruneAvailable();
	}
	
	/**
	 * Moves runtime data older than the retention period into archive tables and
	 * purges archived data older than the archive retention period. If partition
	 * pruning is available and the retention period is zero, all runtime data is cleared.
	 *
	 * @param retentionPeriod the amount of time to retain data before archiving
	 * @param archiveRetentionPeriod the amount of time to retain archived data before purging
	 * @param includeActiveAlarmRing whether active data is included in the archiving
	 */
	public void processExpiredData(long retentionPeriod, long archiveRetentionPeriod, boolean includeActiveAlarmRing)
	{
		// With partition pruning and a zero retention period, all runtime data is cleared at once
		// and archiveRetentionPeriod is ignored.
		if (getAuditService().isPartitionPruneAvailable() && retentionPeriod == 0)
		{
			getDatabaseManagementDAO().clearAllRuntime();
		}
		else
		{
			// Both cutoffs are now minus the period in milliseconds. They are then shifted so
			// their default-zone wall clock reads the GMT time. With the default zone at GMT-5, a
			// cutoff of 12:00 GMT becomes 12:00 local, which is 17:00 GMT.
			Timestamp retentionEndTime = new Timestamp(System.currentTimeMillis() - retentionPeriod);
			Timestamp archivalEndTime = new Timestamp(System.currentTimeMillis() - archiveRetentionPeriod);
			
			// format in GMT and parse back in the default time zone
			retentionEndTime = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"),
					retentionEndTime).getTime());
			archivalEndTime = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"),
					archivalEndTime).getTime());

			getDatabaseManagementDAO().archiveRuntimeData(retentionEndTime, includeActiveAlarmRing);
			getDatabaseManagementDAO().purgeArchivedData(archivalEndTime);
		}
	}
	
	/**
	 * Purges data in the various revision history tables exceeding the specified retention period.
	 *
	 * @param retentionPeriod the duration of time to keep data before purging it
	 */
	public void purgeExpiredRevisionData(long retentionPeriod)
	{
		Timestamp retentionEndTime = new Timestamp(System.currentTimeMillis() - retentionPeriod);
		
		// format in GMT and parse back in the default time zone
		retentionEndTime = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"),
				retentionEndTime).getTime());
		
		getDatabaseManagementDAO().purgeExpiredRevisionData(retentionEndTime);
	}
	
	/**
	 * Deletes performance data whose timestamp exceeds the retention period
	 * specified in the parameters.
	 *
	 * @param retentionPeriod The amount of time to retain performance data
	 * @return the number of rows purged
	 */
	public int purgeExpiredPerformanceData(long retentionPeriod)
	{
		Timestamp retentionEndTime = new Timestamp(System.currentTimeMillis() - retentionPeriod);
		
		// format in GMT and parse back in the default time zone
		retentionEndTime = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"),
				retentionEndTime).getTime());
		
		return getDatabaseManagementDAO().purgeExpiredPerformanceData(retentionEndTime);
	}
	
	/**
	 * Expires runtime data.
	 * @param user
	 * @param optionTaken
	 */
	public void expireRuntimeData(Person user, PurgeType optionTaken)
	{
		//Always delete all messages
		getMessageDAO().deleteAllMessages();
		
		//check to see what option the user chose
		if(optionTaken == PurgeType.DELETE_ALL_RUNTIME_HISTORICAL_DATA)
		{
			// Zero for both periods archives all runtime data older than now and purges archived
			// data older than now. With partition pruning, all runtime data is cleared instead.
			processExpiredData(0, 0, true);
		}
		else if (optionTaken == PurgeType.DELETE_ALL_RUNTIME_DATA)
		{
			// An archive period equal to the current time puts the archive cutoff at the epoch, so
			// no archived rows are purged while runtime data is still archived or cleared. Any
			// other option deletes only the messages.
			processExpiredData(0, System.currentTimeMillis(), true);
		}
	}

	/**
	 * Returns the current DBMS, looked up once and then cached.
	 *
	 * @return the current DBMS
	 */
	public TelviRoSupportedDBMS getCurrentDBMS() {
		// Looked up on first use and never refreshed. The check is unsynchronized, so concurrent
		// first calls may each query the DAO.
		if (currentDBMS == null)
		{
			currentDBMS = getDatabaseManagementDAO().getCurrentDBMS();
		}
		return currentDBMS;
	}
	
	/**
	 * Method for saving a PurgeAuditEvent
	 * @param person
	 * @param optionTaken
	 */
	public void savePurgeAuditEvent(Person person, PurgeType optionTaken)
	{
		PurgeAuditEvent pae = new PurgeAuditEvent();
		pae.setInitiator(person.getTargetName());
		pae.setPurgeType(optionTaken);
		getAuditService().saveOrUpdateAuditEvent(pae);
	}
	
	/**
	 * Updates database with a collection of SQL strings.
	 *
	 * @param sql the generic SQL strings to run against the database
	 * @param oracleSql the Oracle-specific SQL strings to run against the database
	 * @param db2Sql the DB2-specific SQL strings to run against the database
	 */
	public void updateDatabase(List<String> sql, List<String> oracleSql, List<String> db2Sql)
	{
		getDatabaseManagementDAO().updateDatabase(sql, oracleSql, db2Sql);
	}
	
	private static Date getPersonalizedDate(TimeZone zone, Timestamp timestamp)
	{
		// Formatting and parsing share DATE_FORMAT, so the round trip keeps millisecond precision.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);
		String utfDateString = getPersonalizedDateString(zone, timestamp);

		try
		{
			return df.parse(utfDateString);
		}
		catch (Exception e)
		{
			// logged by the ExceptionLogging aspect
		}

		return null;
	}
	
	private static String getPersonalizedDateString(TimeZone zone, Timestamp timestamp)
	{
		if (timestamp == null)
			return "";

		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		df.setTimeZone(zone);

		try
		{
			return df.format(timestamp.getTime());
		}
		catch (Exception e)
		{
			// logged by the ExceptionLogging aspect
		}

		return "";
	}
	
	public DatabaseManagementDAO getDatabaseManagementDAO() {
		return databaseManagementDAO;
	}

	public void setDatabaseManagementDAO(DatabaseManagementDAO databaseManagementDAO) {
		this.databaseManagementDAO = databaseManagementDAO;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public MessageDAO getMessageDAO() {
		return messageDAO;
	}

	public void setMessageDAO(MessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}

	/**
	 * Finds schedules that haven't had any coverage occur for a time period exceeding the given
	 * retention period, and removes those schedules from the persistent datastore.
	 *
	 * @param retentionPeriod the amount of time the schedules should be retained despite any
	 * inactivity
	 */
	public void processExpiredCoverages(long retentionPeriod)
	{
		List<CoverageTimeframe> schedules = scheduleDAO.getAllSchedules();

		for (CoverageTimeframe schedule : schedules)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));

			Date currentTime;
			Date expiredDate = null;

			// getTime() returns the current instant. The GMT zone set on the calendar does not
			// change it.
			currentTime = cal.getTime();

			if (schedule.isOneTimeSchedule())
			{
				// One-time schedules are aged from their last active timeframe before now.
				expiredDate = schedule.getPreviousActiveTimeframe(currentTime);
			}
			else
			{
				if (schedule.isHolidayContainerSchedule())
				{
					// Holiday container schedules are aged from the container's end date.
					expiredDate = ((HolidayContainer) schedule.getHolidayContainer()).getEndDate();
				}
				else
				{
					// A recurring schedule with a future next timeframe gives a negative age, so
					// it is never removed.
					expiredDate = schedule.getNextActiveTimeframe(currentTime);
					// with no next timeframe, fall back to the previous one
					// so the schedule can still expire.
					if (expiredDate == null)
					{
						expiredDate = schedule.getPreviousActiveTimeframe(currentTime);
					}
				}
			}

			// remove the schedule once it has been inactive for longer than the retention period.
			if (expiredDate != null && (currentTime.getTime() - expiredDate.getTime()) > retentionPeriod)
			{
				// The comparison is strict, so exactly retentionPeriod ms of inactivity does not
				// remove the schedule.
				scheduleDAO.removeSchedule(schedule);
			}
		}
		
		scheduleDAO.persistCoverage(null);
		
		List<Team> teams = teamDAO.getOrphanedTeams();
		for (Team team : teams)
		{
			teamDAO.deleteTeam(team);
		}
		
		teamDAO.persistTeam(null);
	}
	
	/**
	 * Purges data in the various low use user tables exceeding the specified retention period. This data is kept on a monthly basis.
	 *
	 * @param retentionPeriod the duration of time to keep data before purging it
	 */
	public void processExpiredLowUseUserData(long retentionPeriod)
	{
		// Truncates to whole 30-day months. 90 days gives 3 and 100 days still gives 3. Under 30
		// days gives 0, so the current month is used.
		int retentionMonth = (int)(retentionPeriod / MONTH_IN_MILLIS);
		Calendar cal = Calendar.getInstance();
		// Calendar rolls the year back as needed: two months before January is November of the
		// previous year.
		cal.add(Calendar.MONTH, -retentionMonth);
		// Calendar.MONTH is zero-based, so adding 1 passes 1 for January through 12 for December.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		getLowUseUserDAO().processExpired(year, month);
	}

	public ScheduleDAO getScheduleDAO() {
		return scheduleDAO;
	}

	public void setScheduleDAO(ScheduleDAO scheduleDAO) {
		this.scheduleDAO = scheduleDAO;
	}

	public TeamDAO getTeamDAO() {
		return teamDAO;
	}

	public void setTeamDAO(TeamDAO teamDAO) {
		this.teamDAO = teamDAO;
	}
	
	public LowUseUserDAO getLowUseUserDAO() {
		return lowUseUserDAO;
	}
	
	public void setLowUseUserDAO(LowUseUserDAO lowUseUserDAO) {
		this.lowUseUserDAO = lowUseUserDAO;
	}
}
