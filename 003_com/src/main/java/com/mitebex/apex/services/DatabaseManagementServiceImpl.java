package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.PurgeAuditEvent;
import com.mitebex.apex.audit.PurgeType;
import com.mitebex.apex.dao.CommunicationStatisticsDAO;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.dao.hibernate.EpicJobDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.licensing.LicensedComponent;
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
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.quabelor.reb.services.deploy.ApplicationMessageUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Utility service layer used for overall database maintenance.
 */
public class DatabaseManagementServiceImpl extends TelviRoObject implements DatabaseManagementService {

    /** Used for logging messages. */
    private static final Logger logger = Logger.getLogger(DatabaseManagementServiceImpl.class);
    private DatabaseManagementDAO databaseManagementDAO;
    private MessageDAO messageDAO;
    private AuditService auditService;
    private GroupService groupService;
    private LicenseService licenseService;
    private ScheduleDAO scheduleDAO;
    private TeamDAO teamDAO;
    private DeviceDAO deviceDAO;
    private PersonDAO personDAO;
    private GroupDAO groupDAO;
    private LowUseUserDAO lowUseUserDAO;
    private IntegrationAgentDAO integrationAgentDAO;
    private CommunicationStatisticsDAO communicationStatisticsDAO;
    private SecurityAuditDAO securityAuditDAO;
    private WebServiceAuditDAO webServiceAuditDAO;
    private EpicJobDAO epicJobDAO;

    /**
     * Keeps milliseconds, so the format-and-parse round trip in getPersonalizedDate loses no
     * precision.
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    /** Telviro SQL vendor the application is currently using. */
    private TelviRoSupportedDBMS currentDBMS;

    private BillingDataService billingDataService;
    private OrganizationService organizationService;
    private EventDAO eventDAO;
    /** milliseconds in a day. */
    private static final long DAY_IN_MILLIS = 86400000;
    /** milliseconds in a month. */
    private static final long MONTH_IN_MILLIS = DAY_IN_MILLIS * 30;
    
    public void setBillingDataService(BillingDataService billingDataService) {
        this.billingDataService = billingDataService;
    }
    
    /**
     * Returns true if TelviRo is currently using partitioned database tables.
     */
    @Override
    public Boolean isPartitionInUse() {
        // Same check that processExpiredData uses to choose between clearing and archiving.
        return getAuditService().isPartitionPruneAvailable();
    }
    
    /**
     * Separates the runtime data that has not exceeded the limits of the 
     * specified archiving and purgin days. 
     * @param archivePeriod how many milliseconds before the current data should be archived.
     * @param purgePeriod how many milliseconds before the archived data should be deleted.
     * @param includesActive if all data should be deleted including active data.
     */
    @Override
    public void processExpiredData(long archivePeriod, long purgePeriod, boolean includesActive) {
        //billing data must be processed first.
        if (getLicenseService().getAllLicensedComponents().contains(LicensedComponent.HAS_NOTIFICATION_BILLING)) {
            // Runs before any runtime data is archived or cleared below.
            billingDataService.processBillingData();
        } else {
            logInfo(com.mitebex.apex.component.scheduling.LogMessages.PROCESS_BILLING_DATA_UNLICENSED,
                    new Object[]{});
        }
                
        // A zero archive period on a partitioned database skips the cutoff arithmetic and clears
        // all runtime data outright; any other archive period, or no partition pruning, takes the
        // archive-then-purge path below.
        if (getAuditService().isPartitionPruneAvailable() && archivePeriod == 0) {
            //just delete the runtime data
            performAttachmentsCleanup(new Timestamp(System.currentTimeMillis()), includesActive); 
            getDatabaseManagementDAO().clearAllRuntime();
        } else {
            
            //convert the archive and purge dates into timestamps
            Timestamp archiveTimestamp = new Timestamp(System.currentTimeMillis() - archivePeriod);
            Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - purgePeriod);
            
            //retrieve user date, set as GMT date, then strip the time to set it as database time.
            archiveTimestamp = new Timestamp (getPersonalizedDate(
                    TimeZone.getTimeZone("GMT"), archiveTimestamp).getTime());
            // Formatting in GMT and parsing back in the JVM's default zone moves the instant by
            // that zone's offset. For example, at UTC-5 a cutoff of 12:00 UTC becomes the string
            // "12:00" and parses as 17:00 UTC. The same shift applies to every cutoff built with
            // getPersonalizedDate.
            purgeTimestamp = new Timestamp(getPersonalizedDate(
                    TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());
                        
            //archive first so that we may possible keep some data around.
            performAttachmentsCleanup(archiveTimestamp, includesActive);
            // Archiving runs before purging, so rows archived in this pass are purged in the same
            // pass only if they are also older than the purge cutoff.
            getDatabaseManagementDAO().archiveRuntimeData(archiveTimestamp, includesActive);
            getDatabaseManagementDAO().purgeArchivedData(purgeTimestamp);
        }
    }

    @Override
    public void purgeExpiredRevisionData(long retentionPeriod) {
        Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - retentionPeriod);
        purgeTimestamp = new Timestamp(getPersonalizedDate(
                TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());
        getDatabaseManagementDAO().purgeExpiredRevisionData(purgeTimestamp);
    }
    
    @Override
    public int purgeExpiredPerformanceData(long retentionPeriod) {
        Timestamp purgeTimestamp = new Timestamp(System.currentTimeMillis() - retentionPeriod);
        purgeTimestamp = new Timestamp(getPersonalizedDate(
                TimeZone.getTimeZone("GMT"), purgeTimestamp).getTime());
        return getDatabaseManagementDAO().purgeExpiredPerformanceData(purgeTimestamp);
    }

    @Override
    public void expireRuntimeData(Person user, PurgeType type) {
        //delete all active alerts.
        getMessageDAO().deleteAllMessages();
        /*Deleting all runtime and historical data archives all active runtime data, then purges all archived data.*/
        if (type == PurgeType.DELETE_ALL_RUNTIME_HISTORICAL_DATA) {
            // With both periods zero, both cutoffs are "now", so everything is archived and then
            // everything archived is purged.
            processExpiredData(0, 0, true);
        }
        /*Deleting all runtime data archives all active runtime data.*/
        else if (type == PurgeType.DELETE_ALL_RUNTIME_DATA) {
            // A purge period equal to the current time puts the purge cutoff at the epoch, so
            // archived data is kept. On a partitioned database the zero archive period still
            // clears all runtime data.
            processExpiredData(0, System.currentTimeMillis(), true);
        }
        
        // This runs for every purge type, including types that match neither branch above.
        // Statistics before now, integration agents and jobs are always removed.
        getCommunicationStatisticsDAO().purgeExpired(new Date());
        getIntegrationAgentDAO().deleteAll();
        getEpicJobDAO().deleteAll();
    }

    @Override
    public void purgeMarkedOrganizations() {
        // Any failure is logged and swallowed, so a scheduled caller continues with its remaining
        // tasks.
        try {
            organizationService.purgeMarkedOrganizations();
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Gets the SQL vendor that TelviRo is currently using.
     * @return TelviRoSupportedDBMS enum value denoting the current
     * vendor.
     */
    @Override
    public TelviRoSupportedDBMS getCurrentDBMS() {
        // Cached after the first lookup. A null result is not cached, so the DAO is asked again on
        // the next call.
        if (currentDBMS == null) {
            currentDBMS = getDatabaseManagementDAO().getCurrentDBMS();
        }
        return currentDBMS;
    }
    
    /**
     * Creates and saves a PurgeAuditEvent denoting which Purge option
     * was taken by user and who logged in during the process.
     * @param optionTaken PurgeType enum denoting what purge action was taken. 
     */
    @Override
    public void savePurgeAuditEvent(Person person, PurgeType optionTaken) {
        // The person and their organization must be non-null; the event is filed under that
        // organization's id.
        PurgeAuditEvent pae = new PurgeAuditEvent(person.getOrganization().getId());
        pae.setInitiator(person.getTargetName());
        pae.setPurgeType(optionTaken);
        getAuditService().saveOrUpdateAuditEvent(pae);
    }
    
    /**
     * Converts the passed timestamp as a date object
     * Fix to avoid date rounding errors.
     * @param zone time zone used to format the timestamp.
     * @param timestamp we are converting to a date.
     * @return the personalized date.
     */
    private static java.util.Date getPersonalizedDate(TimeZone zone, 
            Timestamp timestamp) {
        // A new SimpleDateFormat is built per call because instances are not thread-safe and this
        // method is static.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String utfDateString = getPersonalizedDateString(zone, timestamp);
        
        try {
            return df.parse(utfDateString);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            
            // Returns null when the string cannot be parsed, including the empty string returned
            // for a null timestamp or a format failure.
            return null;
        }
    }
    
    /**
     * Converts a given Timestamp to a formatted date string
     * in the given time zone.
     * @param zone that dictates the time zone for the generated date
     * @param timestamp A Timestamp object that we wish to convert into
     * a user-displayable date string
     * @return The user-friendly date.
     */
    private static String getPersonalizedDateString(TimeZone zone, 
            Timestamp timestamp) {
        String dateString = "";
        
        if (timestamp == null) {
            // A null timestamp yields an empty string rather than an exception.
            return dateString;
        }
        
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(zone);
        
        try {
            dateString = df.format(timestamp.getTime());
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        
        return dateString;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void processExpiredCoverages(long retentionPeriod) {
        long count = scheduleDAO.countAllSchedules();
        int batchSize = scheduleDAO.getBatchSize();
        // Rounds up so a partial last batch is still read. For example, 250 schedules with a batch
        // size of 100 give 3 batches, at offsets 0, 100 and 200.
        long batchCount = (long) Math.ceil((double) count / batchSize);
        for (long currentBatch = 0; currentBatch < batchCount; currentBatch++) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Calendar.getTime returns the current instant whatever zone is set; the zone only
            // affects field reads. The time is taken per batch, so later batches use a later
            // "now".
            Date currentTime = cal.getTime();
            logInfo(com.mitebex.apex.component.scheduling.LogMessages.PROCESS_EXPIRED_COVERAGES_START_BATCH,
                    new Object[] { currentBatch + 1, batchCount, new Date() });

            List<CoverageTimeframe> schedules = scheduleDAO.getSchedules((int) currentBatch * batchSize);
            for (CoverageTimeframe schedule : schedules) {
                Date expiredDate = null;
                // if it is a one-time schedule the expiration date is the next active timeframe
                if (schedule.isOneTimeSchedule()) {
                    // A future start makes the difference below negative, so a schedule that is
                    // still upcoming is never deleted.
                    expiredDate = schedule.getNextActiveTimeframe(currentTime);
                    if (expiredDate == null) {
                        expiredDate = schedule.getPreviousActiveTimeframe(currentTime);
                        if (expiredDate != null) {
                            // With no future timeframe but a past one, the end of the current
                            // timeframe is used instead of the previous start. With neither, the
                            // date stays null and the schedule is kept.
                            expiredDate = schedule.getEndOfCurrentTimeframe(currentTime);
                        }
                    }
                } else if (schedule.isHolidayContainerSchedule()) {
                    // if it is a holiday container schedule the expiration date is the end date of the
                    // container
                    expiredDate = ((HolidayContainer) schedule.getHolidayContainer()).getEndDate();
                } else {
                    // if it is a recurring schedule the expiration date is the next active timeframe
                    RepeatingPattern repeatingPattern = (RepeatingPattern) schedule.getRepeatingPattern();
                    // Patterns that repeat forever leave expiredDate null and are never deleted.
                    if (!repeatingPattern.isUntilForever()) {
                        expiredDate = getNextActiveTimeframe(schedule.getRepeatingPattern(), currentTime);
                        if (expiredDate == null) {
                            expiredDate = getPreviousActiveTimeframe(schedule.getRepeatingPattern(), currentTime);
                        }
                    }
                }
                // if the expiration date is not null and the difference between the current time and
                // the expiration date is greater than the retention period then delete the schedule
                if (expiredDate != null && currentTime.getTime() - expiredDate.getTime() > retentionPeriod) {
                    getGroupService().deleteSchedule(schedule);
                }
            }
            logInfo(com.mitebex.apex.component.scheduling.LogMessages.PROCESS_EXPIRED_COVERAGES_END_BATCH,
                    new Object[] { currentBatch + 1, batchCount, new Date() });
        }
        // persist the updates to the groups
        scheduleDAO.persistCoverage(null);
        // delete the orphaned teams
        List<Team> teams = teamDAO.getOrphanedTeams();
        for (Team team : teams) {
            teamDAO.deleteTeam(team);
        }
        // persist the update to teams
        teamDAO.persistTeam(null);

    }
    
    /**
     * converts the maximum retention period to a month object and
     * calls Dao that delete the low use user entries that are older than the retention period.
     * @param retentionPeriod number of milliseconds can be diffrence between the last login 
     * and the period of data being monitored to be stored
     */
    @Override
    public void processExpiredLowUseUserData(long retentionPeriod) {
        // Months are counted as whole 30-day blocks, rounded down. For example, 90 days gives 3
        // months and 59 days gives 1.
        int retentionMonth = (int) (retentionPeriod / MONTH_IN_MILLIS);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -retentionMonth);
        // Calendar.MONTH is zero-based, so +1 gives 1-12. Subtracting months also rolls the year
        // back, so 3 months before February gives November of the previous year.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        getLowUseUserDAO().processExpired(year, month);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int purgeExpiredStatisticsData(long retentionPeriod) {
        // Statistics older than the retention period, measured from now in plain milliseconds with
        // no time zone shift.
        return getCommunicationStatisticsDAO().purgeExpired(new Date(new Date().getTime() - retentionPeriod));
    }
    
    @Override
    public int purgeExpiredSecurityAuditData(long retentionPeriod) {
        return getSecurityAuditDAO().purgeAuthentications(new Date(new Date().getTime() - retentionPeriod));
    }
    
    @Override
    public int purgeExpiredWebServiceAuditData(long retentionPeriod) {
        return getWebServiceAuditDAO().purgeAudits(new Date(new Date().getTime() - retentionPeriod));
    }

    @Override
    public long purgeDeletedEntities(long retentionPeriod) {
        long deletedEntities = 0;
        // process deleted devices
        long deletedCount = deviceDAO.purgeDeletedDevices(retentionPeriod);
        deletedEntities += deletedCount;
        logDebug(com.mitebex.apex.component.scheduling.LogMessages.PURGE_DELETED_DEVICES_COUNT,
                new Object[] { deletedCount });
        // process deleted persons
        deletedCount = personDAO.purgeDeletedPersons(retentionPeriod);
        deletedEntities += deletedCount;
        logDebug(com.mitebex.apex.component.scheduling.LogMessages.PURGE_DELETED_PERSONS_COUNT,
                new Object[] { deletedCount });
        // process deleted teams
        deletedCount = teamDAO.purgeDeletedTeams(retentionPeriod);
        deletedEntities += deletedCount;
        logDebug(com.mitebex.apex.component.scheduling.LogMessages.PURGE_DELETED_TEAMS_COUNT,
                new Object[] { deletedCount });

        // Sum of the devices, persons and teams purged in this call.
        return deletedEntities;
    }

    /**
     * Get the next time the rule is active that begins after the target date and time.
     * @param rule the rule.
     * @param target the target date and time.
     * @return the next time the rule is active that begins after the target date and time
     * or {@code null} if the rule does not occur after the target date and time.
     */
    private Date getNextActiveTimeframe(DateRule rule, Date target) {
        DateRange nextTimeframe = rule.getNextOccurrence(target);
        if (nextTimeframe == null) {
            return null;
        }
        return nextTimeframe.getStartDate();
    }

    /**
     * Get the most recent time the rule is active that begins before the target date and time.
     * @param rule the rule.
     * @param target the target date and time.
     * @return the most recent time the rule is active that begins before the target date and time
     * or {@code null} if the rule does not occur before the target date and time.
     */
    private Date getPreviousActiveTimeframe(DateRule rule, Date target) {
        DateRange previousTimeframe = rule.getPreviousOccurrence(target);
        if (previousTimeframe == null) {
            return null;
        }
        return previousTimeframe.getStartDate();
    }
    public DatabaseManagementDAO getDatabaseManagementDAO() {
        return databaseManagementDAO;
    }

    public void setDatabaseManagementDAO(
            DatabaseManagementDAO databaseManagementDAO) {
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

    public DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    public GroupDAO getGroupDAO() {
        return groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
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

    public void setCommunicationStatisticsDAO(CommunicationStatisticsDAO statisticsDAO) {
        this.communicationStatisticsDAO = statisticsDAO;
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

    public EpicJobDAO getEpicJobDAO() {
        return epicJobDAO;
    }

    public void setEpicJobDAO(EpicJobDAO epicJobDAO) {
        this.epicJobDAO = epicJobDAO;
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void setOrganizationService(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    public void setEventDAO(EventDAO eventDAO) {
        this.eventDAO = eventDAO;
    }

    /**
     * Uses the same cutoff and active flag as the runtime step that follows, and is called before
     * it in both branches of processExpiredData.
     */
    private void performAttachmentsCleanup(Timestamp expiryTime, boolean includesActive) {
        List<String> directories;
        try {
            directories = eventDAO.getAttachmentDirectories(expiryTime, includesActive);
        } catch (HibernateException e) {
            logger.error("Error in retrieving RE attachment directories", e);
            // A lookup failure skips only the file deletion; the caller still archives or clears
            // the runtime rows.
            return;
        }
        String sanLocation = organizationService.getSANLocation();
        ApplicationMessageUtil.deleteDirectories(sanLocation, directories);
    }
}
