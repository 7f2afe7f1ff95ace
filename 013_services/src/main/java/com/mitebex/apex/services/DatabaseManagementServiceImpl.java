/*
 * Runs database housekeeping: archiving and purging runtime, revision, performance, statistics and
 * audit records by age, wiping runtime data on request, deleting expired coverage schedules and
 * orphaned teams, and handing low-use user data a year and month to process. Several methods turn
 * a retention period in milliseconds into a cutoff of now minus that period and pass it to a DAO.
 * Runtime, revision and performance cutoffs first go through a GMT format-and-reparse step in
 * getPersonalizedDate, while statistics and audit cutoffs go to their DAOs unshifted.
 * Collaborators are injected through setters, and the detected DBMS is cached once looked up.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.PurgeAuditEvent;
import com.mitebex.apex.audit.PurgeType;
import com.mitebex.apex.component.scheduling.LogMessages;
import com.mitebex.apex.dao.CommunicationStatisticsDAO;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DatabaseManagementService;
import com.mitebex.apex.services.view.GroupService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DatabaseManagementServiceImpl extends TelviRoObject implements DatabaseManagementService {

    private static final Logger logger = Logger.getLogger(DatabaseManagementServiceImpl.class);

    private DatabaseManagementDAO databaseManagementDAO;
    private MessageDAO messageDAO;
    private AuditService auditService;
    private GroupService groupService;
    private ScheduleDAO scheduleDAO;
    private TeamDAO teamDAO;
    private LowUseUserDAO lowUseUserDAO;
    private IntegrationAgentDAO integrationAgentDAO;
    private CommunicationStatisticsDAO communicationStatisticsDAO;
    private SecurityAuditDAO securityAuditDAO;
    private WebServiceAuditDAO webServiceAuditDAO;

    /**
     * Millisecond precision lets the format-then-parse round trip in getPersonalizedDate keep
     * sub-second parts of a cutoff.
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    private TelviRoSupportedDBMS currentDBMS;

    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000l;
    /**
     * A month is taken as 30 days, 2,592,000,000 ms, which exceeds the int range, so the value
     * stays long via DAY_IN_MILLIS.
     */
    private static final long MONTH_IN_MILLIS = 30 * DAY_IN_MILLIS;

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean isPartitionInUse() {
        // This is the same check that lets processExpiredData clear runtime data in one call.
        return getAuditService().isPartitionPruneAvailable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processExpiredData(long archivePeriod, long purgePeriod, boolean includesActive) {

        // The single clearAllRuntime call is used only when partition pruning is available and
        // archivePeriod is 0; any nonzero archive period takes the archive-and-purge path.
        if (getAuditService().isPartitionPruneAvailable() && archivePeriod == 0) {
            getDatabaseManagementDAO().clearAllRuntime();
        } else {
            // Each cutoff is now minus its period; with a 7-day archive period the archive cutoff
            // is 604,800,000 ms before now.
            Timestamp archiveTimestamp = new Timestamp(System.currentTimeMillis() - archivePeriod);
            Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - purgePeriod);
            // The shift writes the instant as GMT wall-clock text and reads it back in the JVM
            // default zone, so on a UTC+2 server 12:00 UTC becomes 10:00 UTC.
            archiveTimestamp = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"), archiveTimestamp).getTime());
            purgeTimestamp = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());

            // includesActive reaches only the archive step; purge uses its own shifted cutoff.
            getDatabaseManagementDAO().archiveRuntimeData(archiveTimestamp, includesActive);
            getDatabaseManagementDAO().purgeArchivedData(purgeTimestamp);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purgeExpiredRevisionData(long retentionPeriod) {
        Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - retentionPeriod);
        // Shifted the same way as the runtime cutoffs in processExpiredData.
        purgeTimestamp = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());
        getDatabaseManagementDAO().purgeExpiredRevisionData(purgeTimestamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int purgeExpiredPerformanceData(long retentionPeriod) {
        Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - retentionPeriod);
        purgeTimestamp = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());
        // Returns whatever count the DAO reports.
        return getDatabaseManagementDAO().purgeExpiredPerformanceData(purgeTimestamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expireRuntimeData(Person user, PurgeType type) {
        // Delete all messages
        getMessageDAO().deleteAllMessages();

        // Process All Other Records
        if (type == PurgeType.DELETE_ALL_RUNTIME_HISTORICAL_DATA) {
            // Both periods 0: with partition pruning this clears all runtime data; otherwise both
            // archive and purge cutoffs are now.
            this.processExpiredData(0, 0, true);
        } else if (type == PurgeType.DELETE_ALL_RUNTIME_DATA) {
            // Purge period equals now, so the purge cutoff lands at about the epoch, then shifted
            // by the zone offset, while the archive cutoff is now. Other purge types skip
            // processExpiredData but still lose messages, statistics and integration agents.
            this.processExpiredData(0, System.currentTimeMillis(), true);
        }

        // Statistics
        getCommunicationStatisticsDAO().purgeExpired(new Date());

        // Runs for every purge type, after statistics up to the current moment are purged.
        getIntegrationAgentDAO().deleteAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TelviRoSupportedDBMS getCurrentDBMS() {
        // A null result is not cached, so the DAO is asked again on the next call.
        if (currentDBMS == null) {
            currentDBMS = getDatabaseManagementDAO().getCurrentDBMS();
        }
        return currentDBMS;
    }

    @Override
    public void savePurgeAuditEvent(Person person, PurgeType optionTaken) {
        PurgeAuditEvent pae = new PurgeAuditEvent();
        // The initiator is stored as the person's target name; person must be non-null.
        pae.setInitiator(person.getTargetName());
        pae.setPurgeType(optionTaken);
        getAuditService().saveOrUpdateAuditEvent(pae);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDatabase(List<String> sql, List<String> oracleSql, List<String> db2Sql) {
        // All three statement lists are passed through unchanged; the DAO decides which applies.
        getDatabaseManagementDAO().updateDatabase(sql, oracleSql, db2Sql);
    }

    /**
     * Formats the instant in zone, then parses the text with a formatter in the default zone,
     * moving the instant by the difference between the two zones. Returns null if the text cannot
     * be parsed, such as the empty string from a null timestamp.
     */
    private static Date getPersonalizedDate(TimeZone zone, Timestamp timestamp) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String utfDateString = getPersonalizedDateString(zone, timestamp);
        try {
            return df.parse(utfDateString);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    /**
     * Only this formatter gets the zone; returns an empty string for a null timestamp or a format
     * failure.
     */
    private static String getPersonalizedDateString(TimeZone zone, Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(zone);

        try {
            return df.format(timestamp.getTime());
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return "";
        }
    }

    /**
     * These accessors wire the collaborators; the methods above call them without null checks.
     */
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

    public GroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(GroupService groupService) {
        this.groupService = groupService;
    }

    public MessageDAO getMessageDAO() {
        return messageDAO;
    }

    public void setMessageDAO(MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }

    @Override
    public void processExpiredCoverages(long retentionPeriod) {
        // firstResult is the row offset of the next batch to fetch.
        int firstResult = 0;
        int resultSize = 0;
        // Process the schedules in batches
        do {
            List<CoverageTimeframe> schedules = scheduleDAO.getSchedules(firstResult);
            resultSize = schedules.size();
            logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_RECORD_RANGE, new Object[]{firstResult, (firstResult + resultSize)}); 
            // The offset moves by one batch size; the loop ends once a batch returns fewer rows
            // than the batch size, including an empty one.
            firstResult = firstResult + scheduleDAO.getBatchSize();
            for (CoverageTimeframe schedule : schedules) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date currentTime = cal.getTime();
    
                Date expiredDate = null;
                if (schedule.isOneTimeSchedule()) {
                    // Pick up the next or current (currently active) time-frame
                    expiredDate = schedule.getNextActiveTimeframe(currentTime);
                    // If there is none, see if the last time-frame expired
                    if (expiredDate == null) {
                        // A past timeframe means the schedule has run; the end of the current
                        // timeframe then serves as its expiry.
                        expiredDate = schedule.getPreviousActiveTimeframe(currentTime);
                        if (expiredDate != null) {
                            expiredDate = schedule.getEndOfCurrentTimeframe(currentTime);
                        }
                    }
                } else if (schedule.isHolidayContainerSchedule()) {
                    // With a holiday scheduler, we simply get the end date of the Holiday Container
                    expiredDate = ((HolidayContainer)schedule.getHolidayContainer()).getEndDate();
                } else {
                    // For other patterns of scheduling, check if the pattern is perpetual, i.e. until forever
                    if (!((RepeatingPattern)schedule.getRepeatingPattern()).isUntilForever()) {
                        // Pick the next time-frame (if this is running)
                        expiredDate = getNextActiveTimeframe(schedule.getRepeatingPattern(), currentTime);
                        // Repeating patterns use the start of the next occurrence, else the start
                        // of the previous one. A future start gives a negative age and is never
                        // deleted; a start 45 days back with a 30-day retention is deleted.
                        if (expiredDate == null)
                            // Check if this is expired
                            expiredDate = getPreviousActiveTimeframe(schedule.getRepeatingPattern(), currentTime);
                    }
                }
                // Delete the schedule if it expired longer ago than the retention period
                if (expiredDate != null && (currentTime.getTime() - expiredDate.getTime()) > retentionPeriod)
                    getGroupService().deleteSchedule(schedule);
            }
        } while (resultSize >= scheduleDAO.getBatchSize());
        // Finally, persist all changes
        scheduleDAO.persistCoverage(null);
    
        // Delete teams that are orphans and persist
        List<Team> teams = teamDAO.getOrphanedTeams();
        // Orphaned teams are deleted after all schedule batches, each via deleteTeam.
        for (Team team : teams) {
            // Delete this team
            teamDAO.deleteTeam(team);
        }
        // Passing null flushes the team deletions, as persistCoverage(null) does for schedules.
        teamDAO.persistTeam(null);
    }

    @Override
    public void processExpiredLowUseUserData(long retentionPeriod) {
        // Integer division truncates: 95 days of retention gives 3 months, and anything under 30
        // days gives 0, the current month.
        int retentionMonth = (int)(retentionPeriod / MONTH_IN_MILLIS);
        Calendar cal = Calendar.getInstance();
        // Get the Year and Month to be purged by backing up the retention month
        cal.add(Calendar.MONTH, -retentionMonth);
        // Calendar months are zero-based, hence the +1; going back 3 months from May yields month
        // 2 and that year.
        int month = cal.get(Calendar.MONTH)+1;
        int year = cal.get(Calendar.YEAR);

        getLowUseUserDAO().processExpired(year, month);
    }

    @Override
    public int purgeExpiredStatisticsData(long retentionPeriod) {
        // Unlike the runtime cutoffs, this one is not shifted through getPersonalizedDate.
        return getCommunicationStatisticsDAO().purgeExpired(new Date(new Date().getTime() - retentionPeriod));
    }

    @Override
    public int purgeExpiredSecurityAuditData(long retentionPeriod) {
        // Cutoff is now minus retentionPeriod, unshifted; returns the DAO's count.
        return getSecurityAuditDAO().purgeAuthentications(new Date(new Date().getTime() - retentionPeriod));
    }

    @Override
    public int purgeExpiredWebServiceAuditData(long retentionPeriod) {
        // Cutoff is now minus retentionPeriod, unshifted; returns the DAO's count.
        return getWebServiceAuditDAO().purgeAudits(new Date(new Date().getTime() - retentionPeriod));
    }

    /**
     * Returns the start of the rule's next occurrence after target, or null when the rule has
     * none.
     */
    private Date getNextActiveTimeframe(DateRule rule, Date target) {
        DateRange nextTimeframe = rule.getNextOccurrence(target);
        if (nextTimeframe == null)
            return null;
        return nextTimeframe.getStartDate();
    }

    /**
     * Returns the start, not the end, of the previous occurrence, so expiry age is measured from
     * when that occurrence began.
     */
    private Date getPreviousActiveTimeframe(DateRule rule, Date target) {
        DateRange previousTimeframe = rule.getPreviousOccurrence(target);
        if (previousTimeframe == null)
            return null;
        return previousTimeframe.getStartDate();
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

    public IntegrationAgentDAO getIntegrationAgentDAO() {
        return integrationAgentDAO;
    }

    public void setIntegrationAgentDAO(IntegrationAgentDAO integrationAgentDAO) {
        this.integrationAgentDAO = integrationAgentDAO;
    }

    public CommunicationStatisticsDAO getCommunicationStatisticsDAO() {
        return communicationStatisticsDAO;
    }

    public void setCommunicationStatisticsDAO(CommunicationStatisticsDAO communicationStatisticsDAO) {
        this.communicationStatisticsDAO = communicationStatisticsDAO;
    }

	public SecurityAuditDAO getSecurityAuditDAO() {
		return securityAuditDAO;
	}

	public void setSecurityAuditDAO(SecurityAuditDAO securityAuditDAO) {
		this.securityAuditDAO = securityAuditDAO;
	}

	public WebServiceAuditDAO getWebServiceAuditDAO() {
		return webServiceAuditDAO;
	}

	public void setWebServiceAuditDAO(WebServiceAuditDAO webServiceAuditDAO) {
		this.webServiceAuditDAO = webServiceAuditDAO;
	}

}
