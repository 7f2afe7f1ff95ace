/*
 * Runs the scheduled retention work. It archives and purges runtime data, and removes expired
 * attachments, shifts, script contexts, processes, coverages and soft-deleted entities. It also
 * trims per-organization audit-store tables. Most public entry points turn a millisecond period
 * into a cutoff of now minus that period, refresh the DAO batch size from customer configuration
 * through setBatchSize, and pass the cutoff to one or more DAOs or services. processExpiredData
 * chains the individual steps that the narrower processExpiredData* methods run one at a time, and
 * expireRuntimeData reuses it with extreme periods to wipe runtime data. seedJob copies the
 * retention settings of the Quartz expired-data job into the data_retention_policy table and sends
 * that job's schedule, with a randomized minute and second, to the job sequencer.
 */
package com.mitebex.apex.services;

import com.google.common.collect.Lists;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.PurgeAuditEvent;
import com.mitebex.apex.audit.PurgeType;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.LogMessages;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.SchedulerManager;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.IncidentDAO;
import com.mitebex.apex.dao.IncidentPerformanceStatsDAO;
import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LiveCallRoutingDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.PasswordResetDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PostIncidentDAO;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.dao.RecipientResponseStatsDAO;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.dao.ScriptContextDAO;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.ServiceDAO;
import com.mitebex.apex.dao.SignalDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.dao.hibernate.EpicJobDAO;
import com.mitebex.apex.dao.jdbc.DatabaseManagementDAOImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.DatabaseManagementService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.reb.services.deploy.ApplicationMessageUtil;
import com.quabelor.reb.services.integrations.IntegrationDAO;
import com.quabelor.reb.services.properties.ExternalPropertySetDAO;
import com.quabelor.services.AttachmentStorageService;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.HibernateException;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseManagementServiceImpl extends TelviRoObject implements DatabaseManagementService
{
	/**
	 * Nothing is done at construction; every collaborator arrives through the setters below and
	 * none is checked for null, so a missing injection shows up as a NullPointerException in the
	 * first method that uses it.
	 */
	public DatabaseManagementServiceImpl()
	{
	}

	// ---- MEMBER VARIABLES

	/** Format used for timestamps */
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	
	/**
	 * Cron fields are split and rejoined on a single space, so randomizeMinuteAndSeconds expects
	 * exactly one space between fields; a doubled space would yield an empty token and shift which
	 * fields get replaced.
	 */
	private static final String CRON_DELIMITER = " ";

	/** LOGGER facility */
	private final static FormattedLogging LOGGER = FormattedLogging.getLogger(DatabaseManagementServiceImpl.class);
	
	// Minimum retention days required before audit-store data is purged
	private static final int MIN_RETENTION_DAY = 365;

	private DatabaseManagementDAO databaseManagementDAO;

	private MessageDAO messageDAO;

	private AuditService auditService;

	/**
	 * Receives the DBM job schedule that seedJob builds.
	 */
	private DbJobSequencerService dbJobSequencerService;

	private GroupService groupService;

	/**
	 * Set through setPersistentSchedulerManager, whose name differs from this field; seedJob reads
	 * the expired-data job and its trigger from it.
	 */
	private SchedulerManager schedulerManager;

	/**
	 * Besides coverage data, supplies the batch size used by the shift, process and script-context
	 * purge loops.
	 */
	private ScheduleDAO scheduleDAO;

	private TeamDAO teamDAO;

	private DeviceDAO deviceDAO;

	private PersonDAO personDAO;

	private GroupDAO groupDAO;

	private IntegrationAgentDAO integrationAgentDAO;

	private SecurityAuditDAO securityAuditDAO;

	private WebServiceAuditDAO webServiceAuditDAO;

	private EpicJobDAO epicJobDAO;

	private OrganizationService organizationService;

	/**
	 * Used only to find expired events whose attachment directories are deleted.
	 */
	private EventDAO eventDAO;

	private PasswordResetDAO passwordResetDAO;

	private ExternalPropertySetDAO externalPropertySetDAO;

	private IntegrationDAO integrationDAO;

	private ResourceService resourceService;

	private ScriptContextDAO scriptContextDAO;

	private ProcessDAO processDAO;

	private SignalDAO signalDAO;
	
	private ServiceDAO serviceDAO;

	private IncidentDAO incidentDAO;

	private PostIncidentDAO postIncidentDAO;

	private LiveCallRoutingDAO liveCallRoutingDAO;

	private RecipientResponseStatsDAO recipientResponseStatsDAO;
	
	private IncidentPerformanceStatsDAO incidentPerformanceStatsDAO;

	private AttachmentStorageService attachmentStorageService;
	
	/**
	 * Supplies per-organization constants: the purge batch size, suggested-service limits and
	 * audit-store retention days. createCompanyConstantPaths uses its own argument instead of this
	 * field.
	 */
	private CompanyConstantService companyConstantService;

	/**
	 * Renders ts as GMT wall-clock text through getPersonalizedDateString, then parses that text
	 * back with a formatter in the JVM default zone, so the instant moves by the default zone's
	 * offset from tz. Example with a default zone of UTC+2: 10:00 GMT formats as 10:00, which
	 * parses as 10:00 local, i.e. 08:00 GMT, two hours earlier. With a GMT default zone nothing
	 * moves. If parsing fails, the error is logged and the original instant is returned.
	 */
	private static Date getPersonalizedDate(TimeZone tz, Timestamp ts)
	{

		// A new formatter per call, so no SimpleDateFormat instance is ever shared between
		// threads.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);

		String utfDateString = getPersonalizedDateString(tz, ts);

		try
		{
			return df.parse(utfDateString);
		}
		catch (Exception e)
		{
			LOGGER.error(e.toString(), e);
			return new Date(ts.getTime());
		}
	}

	/**
	 * Returns an empty string for a null timestamp, and also when formatting fails, after logging
	 * the failure.
	 */
	private static String getPersonalizedDateString(TimeZone tz, Timestamp ts)
	{
		if (ts == null)
		{
			return "";
		}

		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);

		df.setTimeZone(tz);
		try
		{
			return df.format(ts.getTime());
		}
		catch (Exception e)
		{
			LOGGER.error(e.toString(), e);
			return "";
		}
	}

	public void setResourceService(final ResourceService resourceService)
	{
		this.resourceService = resourceService;
	}


	@Override
	public void processExpiredData(long archivePeriod, long purgePeriod, boolean includesActive)
	{
		// The clock is read once per cutoff; a period of 0 puts the cutoff at the current moment,
		// so everything older than now qualifies.
		Timestamp enddate = new Timestamp(System.currentTimeMillis() - archivePeriod);
		Timestamp purgeEnddate = new Timestamp(System.currentTimeMillis() - purgePeriod);
		
		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		// Both cutoffs go through getPersonalizedDate with GMT, so in a JVM whose default zone is
		// not GMT each cutoff shifts by that zone's offset before any DAO sees it.
		enddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), enddate).getTime());
		purgeEnddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), purgeEnddate).getTime());

		// Attachment directories are resolved from events that match the same cutoff and active
		// flag as the archive step, and this lookup runs before archiveRuntimeData.
		performAttachmentsCleanup(enddate, includesActive);

		// Archive first and then purge
		getDatabaseManagementDAO().archiveRuntimeData(enddate, includesActive);
		// The purge step gets its own purgePeriod cutoff, independent of the archive cutoff.
		getDatabaseManagementDAO().purgeArchivedData(purgeEnddate);
		
		logInfo(LogMessages.DELETE_EXPIRED_RESOURCES_START);

		// Clean up expired resources
		resourceService.deleteExpiredResources();

		logInfo(LogMessages.DELETE_EXPIRED_RESOURCES_END);

		logInfo(LogMessages.DELETE_STALE_SHIFTS_START);
		
		// Delete any shift objects (need to clean up periodically)
		purgeStaleShifts(archivePeriod);

		logInfo(LogMessages.DELETE_STALE_SHIFTS_END);
		
		logInfo(LogMessages.DELETE_STALE_SCRIPT_CONTEXT_START);
		
		// Script contexts and then processes are purged against the purge cutoff, the same one
		// used for archived data.
		purgeStaleScriptContexts(purgeEnddate);
		
		logInfo(LogMessages.DELETE_STALE_SCRIPT_CONTEXT_END);
		
		logInfo(LogMessages.DELETE_STALE_PROCESS_START);
		
		purgeStaleProcesses(purgeEnddate);

		logInfo(LogMessages.DELETE_STALE_PROCESS_END);
	}
	
	/**
	 * Not implemented.
	 * 
	 * @throws NotImplementedException always
	 */
	@Override
	public int terminateExpiredEvents()
	{
		throw new NotImplementedException();
	}

	/**
	 * Runs only the attachment step of processExpiredData, with the same cutoff derivation.
	 */
	@Override
	public void processExpiredDataAttachments(long archivePeriod, boolean includesActive)
	{
		Timestamp enddate = new Timestamp(System.currentTimeMillis() - archivePeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		enddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), enddate).getTime());

		performAttachmentsCleanup(enddate, includesActive);
	}

	/**
	 * Runs only the archive step; unlike processExpiredData, no attachment cleanup precedes it.
	 */
	@Override
	public void processExpiredDataArchive(long archivePeriod, boolean includesActive)
	{
		Timestamp enddate = new Timestamp(System.currentTimeMillis() - archivePeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		enddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), enddate).getTime());

		getDatabaseManagementDAO().archiveRuntimeData(enddate, includesActive);
	}

	/**
	 * Runs only the purge of archived data, with the cutoff reformatted through GMT as in
	 * processExpiredData.
	 */
	@Override
	public void processExpiredDataPurge(long purgePeriod)
	{
		Timestamp purgeEnddate = new Timestamp(System.currentTimeMillis() - purgePeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		purgeEnddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), purgeEnddate).getTime());

		getDatabaseManagementDAO().purgeArchivedData(purgeEnddate);
	}
	
	/**
	 * No period is passed, so what counts as expired is left to resourceService; only the batch
	 * size is refreshed first.
	 */
	@Override
	public void processExpiredDataResources()
	{
		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		logInfo(LogMessages.DELETE_EXPIRED_RESOURCES_START);

		// Clean up expired resources
		resourceService.deleteExpiredResources();

		logInfo(LogMessages.DELETE_EXPIRED_RESOURCES_END);
	}

	/**
	 * Runs only the shift step of processExpiredData, passing the raw period.
	 */
	@Override
	public void processExpiredDataShifts(long archivePeriod)
	{
		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		logInfo(LogMessages.DELETE_STALE_SHIFTS_START);

		// Delete any shift objects (need to clean up periodically)
		purgeStaleShifts(archivePeriod);

		logInfo(LogMessages.DELETE_STALE_SHIFTS_END);
	}

	@Override
	public void processExpiredDataScriptContexts(long purgePeriod)
	{
		// Cutoff is now minus purgePeriod; a purgePeriod of 86,400,000 puts it one day ago.
		Timestamp purgeEnddate = new Timestamp(System.currentTimeMillis() - purgePeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		logInfo(LogMessages.DELETE_STALE_SCRIPT_CONTEXT_START);

		purgeStaleScriptContexts(purgeEnddate);

		logInfo(LogMessages.DELETE_STALE_SCRIPT_CONTEXT_END);
	}

	@Override
	public void processExpiredDataProcesses(long purgePeriod)
	{
		Timestamp purgeEnddate = new Timestamp(System.currentTimeMillis() - purgePeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();

		logInfo(LogMessages.DELETE_STALE_PROCESS_START);

		purgeStaleProcesses(purgeEnddate);

		logInfo(LogMessages.DELETE_STALE_PROCESS_END);
	}

	/**
	 * Calls removeStaleShifts with the schedule DAO's batch size until a call reports no rows. The
	 * do-while always makes at least one call, even when nothing is stale.
	 */
	public void purgeStaleShifts(long archivePeriod)
	{
		int batchSize = this.scheduleDAO.getBatchSize();
		long rowsProccessed = 0;
		do 
		{
			rowsProccessed = groupService.removeStaleShifts(archivePeriod, batchSize);
		} while (rowsProccessed > 0);
	}

	/**
	 * Same loop pattern as purgeStaleShifts: processDAO is asked for batch after batch until a
	 * pass removes nothing.
	 */
	void purgeStaleProcesses(Timestamp purgeTimestamp)
	{
		int batchSize = this.scheduleDAO.getBatchSize();
		long rowsProcessed = 0;
		do
		{
			rowsProcessed = this.processDAO.removeStaleProcesses(purgeTimestamp, batchSize);
		} while (rowsProcessed > 0);
	}

	/**
	 * Same loop pattern, repeating script-context batches until a pass removes nothing.
	 */
	void purgeStaleScriptContexts(Timestamp purgeTimestamp)
	{
		int batchSize = this.scheduleDAO.getBatchSize();
		long rowsProcessed = 0;
		do
		{
			rowsProcessed = this.scriptContextDAO.purgeStaleScriptContexts(purgeTimestamp, batchSize);
		} while (rowsProcessed > 0);
	}


	@Override
	public void purgeExpiredRevisionData(long retentionPeriod)
	{
		
		// Cutoff is now minus retentionPeriod, reformatted through GMT like the cutoffs in
		// processExpiredData.
		Timestamp purgeEnddate = new Timestamp(System.currentTimeMillis() - retentionPeriod);

		// call this to setup the maxBatchSize from customer config
		setBatchSize();
		
		purgeEnddate = new Timestamp(getPersonalizedDate(java.util.TimeZone.getTimeZone("GMT"), purgeEnddate).getTime());

		getDatabaseManagementDAO().purgeExpiredRevisionData(purgeEnddate);

		
	}


	/**
	 * Message-bus messages, integration-agent data and remaining Epic jobs are deleted for every
	 * purge type. Only the two types below also run processExpiredData; any other type stops at
	 * those three deletions.
	 */
	@Override
	public void expireRuntimeData(Person user, PurgeType type)
	{

		logInfo(LogMessages.PURGE_MESSAGE_BUS_MESSAGE_START);

		// Purge MessageBus messages
		getMessageDAO().deleteAllMessages();

		logInfo(LogMessages.PURGE_MESSAGE_BUS_MESSAGE_END);

		if (type == PurgeType.DELETE_ALL_RUNTIME_HISTORICAL_DATA)
		{
			// Zero periods put both cutoffs at the current moment. Runtime data up to now, active
			// included, is archived, and archived data up to now is purged.
			processExpiredData(0L, 0L, true);
		}
		else if (type == PurgeType.DELETE_ALL_RUNTIME_DATA)
		{
			// The archive cutoff is now, but a purgePeriod equal to the current time puts the
			// purge cutoff at about the epoch, so archived data is essentially kept. Example: if
			// the clock reads 1,000,000 here and 1,000,003 inside processExpiredData, the purge
			// cutoff is 3 ms after the epoch, before the GMT reformatting.
			processExpiredData(0L, System.currentTimeMillis(), true);
		}

		logInfo(LogMessages.PURGE_INTEGRATION_AGENT_START);

		// Purge integration agent data
		integrationAgentDAO.deleteAll();

		logInfo(LogMessages.PURGE_INTEGRATION_AGENT_END);
		logInfo(LogMessages.PURGE_EPIC_JOB_START);

		// Purge remaining Epic jobs
		epicJobDAO.deleteAll();

		logInfo(LogMessages.PURGE_EPIC_JOB_END);

	}

	/**
	 * Any exception from the organization purge is logged and swallowed, so callers never see a
	 * failure.
	 */
	@Override
	public void purgeMarkedOrganizations()
	{
		try
		{
			organizationService.purgeMarkedOrganizations();
		}
		catch (Exception e)
		{
			LOGGER.error(e.toString(), e);
		}
	}

	@Override
	public void savePurgeAuditEvent(Person person, PurgeType optionTaken)
	{
		// The event is created for the person's organization id and records the person's target
		// name as initiator, so both the person and the organization must be non-null.
		PurgeAuditEvent pae = new PurgeAuditEvent(person
			.getOrganization()
			.getId());

		pae.setInitiator(person.getTargetName());
		pae.setPurgeType(optionTaken);
		getAuditService().saveOrUpdateAuditEvent(pae);
	}

	// Getters/setters for IOC
	public DatabaseManagementDAO getDatabaseManagementDAO()
	{
		return this.databaseManagementDAO;
	}

	public void setDatabaseManagementDAO(DatabaseManagementDAO databaseManagementDAO)
	{
		this.databaseManagementDAO = databaseManagementDAO;
	}

	public AuditService getAuditService()
	{
		return auditService;
	}

	public void setAuditService(AuditService auditService)
	{
		this.auditService = auditService;
	}

	public void setGroupService(GroupService groupService)
	{
		this.groupService = groupService;
	}

	public MessageDAO getMessageDAO()
	{
		return messageDAO;
	}

	public void setMessageDAO(MessageDAO messageDAO)
	{
		this.messageDAO = messageDAO;
	}

	@Override
	public void injectSystemHealthMessage(SystemHealthMessage m)
	{
		// Passes the message straight to messageDAO; no batch-size refresh or validation happens
		// here.
		messageDAO.injectMessage(m);
	}
	
	@Override
	public void createCompanyConstantPaths(CompanyConstantService companyConstantService)
	{
		// Config is initialized only for organizations that are not scheduled for deletion,
		// terminated or in maintenance; the passed-in service is used, not the injected field.
		for (Organization org : organizationService.getAllOrganizations())
		{
			OrganizationStatus st = org.getStatus();
			if (st != OrganizationStatus.DELETE_SCHEDULED && st != OrganizationStatus.TERMINATED && st != OrganizationStatus.MAINTENANCE)
			{
				// Ensure config file path present
				companyConstantService.initializeOrganizationConfig(org);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.DatabaseManagementService#processExpiredCoverages(long) 
	 */
	@Override
	public void processExpiredCoverages(long retentionPeriod)
	{
		long recordCount = this.scheduleDAO.countAllSchedules();
		int maxBatchSize = this.scheduleDAO.getBatchSize();
		// The batch count is the ceiling of the number of schedules divided by the batch size.
		// Example: 2,500 schedules with a batch size of 1,000 give 3 batches, read at offsets 0,
		// 1,000 and 2,000. With no schedules the count is 0 and both loops are skipped.
		long numOfBatches = (long) Math.ceil((double) recordCount / maxBatchSize);
		long currentBatch = 0;
		
		while (currentBatch < numOfBatches)
		{
			// The current time is taken afresh for each batch. Setting the zone to GMT does not
			// change the instant that Calendar.getTime returns.
			Calendar cal = Calendar.getInstance(); 
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date currentTime = cal.getTime();

			logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_START_BATCH, currentBatch + 1, numOfBatches);
			// Only the offset, batch number times batch size, is passed, so the page length is
			// decided inside getSchedules.
			List<CoverageTimeframe> coverages = this.scheduleDAO.getSchedules((int) currentBatch * maxBatchSize);
			for (CoverageTimeframe coverage : coverages)
			{
				// Expiry date depends on the kind of schedule. One-time schedules use their end
				// date, and holiday-container schedules use the container's end date. Repeating
				// patterns with an end use the start of the next occurrence after now, or else the
				// end of the previous one. Patterns that repeat forever keep a null date and are
				// never expired.
				Date expiredDate = null;
				if (coverage.isOneTimeSchedule())
				{
					expiredDate = coverage.getEndDate();
				}
				else if (coverage.isHolidayContainerSchedule())
				{
					expiredDate = coverage.getHolidayContainer().getEndDate();
				}
				else
				{
					// The cast assumes every schedule that is neither one-time nor
					// holiday-container carries a RepeatingPattern; any other DateRule type throws
					// ClassCastException here.
					RepeatingPattern repeatingPattern = (RepeatingPattern) coverage.getRepeatingPattern();
					if (!repeatingPattern.isUntilForever())
					{
						expiredDate = getNextActiveTimeframe(coverage.getRepeatingPattern(), currentTime);
						if (expiredDate == null)
						{
							// We cannot find an upcoming timeframe, lets just get the previous one
							expiredDate = getPreviousActiveTimeframe(coverage.getRepeatingPattern(), currentTime);
						}
					}
				}

				// A coverage expires when its date lies more than retentionPeriod in the past.
				// Example: with a retention of 30 days, an end date 45 days ago gives a 45-day
				// difference, so the coverage is expired. A next occurrence in the future gives a
				// negative difference and never qualifies.
				if (expiredDate != null && (currentTime.getTime() - expiredDate.getTime()) > retentionPeriod)
				{
					this.scheduleDAO.expireCoverage(coverage);
				}
			}
			logInfo(LogMessages.PROCESS_EXPIRED_COVERAGES_END_BATCH, currentBatch + 1, numOfBatches);
			currentBatch++;
			// persistCoverage(null) runs once per batch, after that batch's expirations and before
			// the next batch is read.
			this.scheduleDAO.persistCoverage(null);
		}

		currentBatch = 0;
		// The orphaned-team cleanup reuses the schedule batch count. It makes numOfBatches passes,
		// each fetching orphans with the schedule batch size, deleting them one by one and then
		// calling persistTeam(null).
		while (currentBatch < numOfBatches)
		{
			List<Team> teams = this.teamDAO.getOrphanedTeams(maxBatchSize);
			for (Team team : teams)
			{
				this.teamDAO.deleteTeam(team);
			}
			this.teamDAO.persistTeam(null);
			currentBatch++;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.DatabaseManagementService#purgeExpiredSecurityAuditData(long)
	 */
	@Override
	public int purgeExpiredSecurityAuditData(long retentionPeriod)
	{
		// Cutoff is now minus retentionPeriod; the DAO's return value is passed back unchanged as
		// the count.
		return this.securityAuditDAO.purgeAuthentications(new Date(new Date().getTime() - retentionPeriod));
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.DatabaseManagementService#purgeExpiredWebServiceAuditData(long)
	 */
	@Override
	public int purgeExpiredWebServiceAuditData(long retentionPeriod)
	{
		// Same cutoff rule as the security-audit purge, applied to web-service audits.
		return this.webServiceAuditDAO.purgeAudits(new Date(new Date().getTime() - retentionPeriod));
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.DatabaseManagementService#purgeDeletedEntities(long)
	 */
	@Override
	public long purgeDeletedEntities(long retentionPeriod)
	{
		long deletedEntities = 0;
		// Purge Devices
		logInfo(LogMessages.PURGE_DELETED_DEVICES_START);
		// Devices, persons, teams and groups are purged in that order with the same period passed
		// through unchanged, and their counts are summed. Groups log their count only at debug
		// level, with no start message.
		long deletedCount = deviceDAO.purgeDeletedDevices(retentionPeriod);
		deletedEntities += deletedCount;
		logInfo(LogMessages.PURGE_DELETED_DEVICES_COUNT, deletedCount);

		// Purge Persons
		logInfo(LogMessages.PURGE_DELETED_PERSONS_START);
		deletedCount = personDAO.purgeDeletedPersons(retentionPeriod);
		deletedEntities += deletedCount;
		logInfo(LogMessages.PURGE_DELETED_PERSONS_COUNT, deletedCount);

		// Purge Teams
		logInfo(LogMessages.PURGE_DELETED_TEAMS_START);
		deletedCount = teamDAO.purgeDeletedTeams(retentionPeriod);
		deletedEntities += deletedCount;
		logInfo(LogMessages.PURGE_DELETED_TEAMS_COUNT, deletedCount);

		// Purge Groups
		deletedCount = groupDAO.purgeDeletedGroups(retentionPeriod);
		deletedEntities += deletedCount;
		logDebug(LogMessages.PURGE_DELETED_GROUPS_COUNT, deletedCount);

		return deletedEntities;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.view.DatabaseManagementService#purgeDeletedCoverageEntities(long)
	 */
	@Override
	public long purgeDeletedCoverageEntities(long retentionPeriod)
	{
		// Purge Schedules +
		// Coverages
		logInfo(LogMessages.PURGE_DELETED_COVERAGES_START);
		// The period goes to the DAO unchanged; the count is logged at debug level and returned.
		long deletedEntities = scheduleDAO.purgeDeletedCoverages(retentionPeriod);
		logDebug(LogMessages.PURGE_DELETED_COVERAGES_COUNT, deletedEntities);
		return deletedEntities;
	}

	@Override
	public void purgeExpiredPasswordResetRequests()
	{
		// No period is passed; which requests are expired is decided by passwordResetDAO.
		passwordResetDAO.purgeExpiredRequests();
	}

	@Override
	public void purgeExternalPropertySetResponses(long archivePeriodMillis)
	{
		// The period is passed in milliseconds, unlike the integration and signal purges below,
		// which convert it to days.
		externalPropertySetDAO.purgeExternalPropertySetResponses(archivePeriodMillis);
	}

	@Override
	public void purgeExpiredIntegrationTickets(long archivePeriodMillis)
	{
		// Milliseconds are rounded up to whole days: 36 hours (129,600,000 ms) gives 1.5 and so 2
		// days, while 0 gives 0.
		int days = (int) Math.ceil(archivePeriodMillis / 86400000.0);
		integrationDAO.purgeExpiredIntegrationTickets(days);
	}

	@Override
	public void purgeExpiredIntegrationLogs(long archivePeriodMillis)
	{
		int days = (int) Math.ceil(archivePeriodMillis / 86400000.0);
		// Same round-up to whole days as for integration tickets.
		integrationDAO.purgeExpiredIntegrationLogs(days);
	}

	@Override
	public void purgeExpiredSignals(long archivePeriodMillis)
	{
		int days = (int) Math.ceil(archivePeriodMillis / 86400000.0);
		// Same round-up to whole days as for integration tickets.
		signalDAO.purgeExpiredSignals(days);
	}

	@Override
	public void purgeExpiredServices()
	{
		// Extract all orgs with unknown services
		List<Pair<Long, Integer>> counters = serviceDAO.extractUnknownServices();

		// Determine if above a threashold value
		for (Pair<Long, Integer> counter : counters)
		{
			// Each pair holds an organization id and its count of unknown services.
			long orgId = counter.getLeft();
			int value = counter.getRight();

			// Read config
			int limit = companyConstantService.getIntegerValue(orgId, ConstantKey.MAX_SUGGESTED_SERVICES, -1);

			// If limit positive value and above threshold then delete excess services
			if (limit > 0 && value > limit)
			{
				// Only the excess is removed: 120 unknown services against a limit of 100 purge
				// 20. The -1 default means an unset limit never triggers a purge.
				serviceDAO.purgeUnknownServices(orgId, (value - limit));
			}
		}
	}

	@Override
	public void purgeExpiredIncidents()
	{
		// Each organization's audit-store retention constant must be all digits and at least
		// MIN_RETENTION_DAY, or the organization is skipped with a log entry. Example: "400"
		// purges with 400 days, while "180" or "30d" is skipped. A null value fails
		// StringUtils.isNumeric and is skipped as well.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_SKIP, org.getName());
				continue;
			}

			// isNumeric rejects signs and decimal points, so a negative or fractional value never
			// reaches parseInt.
			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_SKIP, org.getName());
				continue;
			}

			// The row count is used only for the log entry.
			long rows = incidentDAO.purgeIncidents(org.getId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_FOR, rows, org.getName(), retentionDays);
		}
	}

	@Override
	public void purgeExpiredPostIncidents()
	{
		// Same retention gate as purgeExpiredIncidents, applied to post-incident data.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_POST_INCIDENT_SKIP, org.getName());
				continue;
			}

			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_POST_INCIDENT_SKIP, org.getName());
				continue;
			}

			long rows = postIncidentDAO.purgePostIncidents(org.getId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_POST_INCIDENT_FOR, rows, org.getName(), retentionDays);
		}
	}

	@Override
	public void purgeExpiredLiveCallRoutingCalls()
	{
		// Same retention gate; this DAO is keyed by the organization's customer id rather than its
		// id.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_SKIP, org.getName());
				continue;
			}

			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_SKIP, org.getName());
				continue;
			}

			long rows = liveCallRoutingDAO.purgeLiveCallRoutingCalls(org.getCustomerId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_FOR, rows, org.getName(), retentionDays);
		}
	}

	@Override
	public void purgeExpiredLiveCallRoutingEvents()
	{
		// Same retention gate and customer-id keying as the live-call-routing call purge.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_SKIP, org.getName());
				continue;
			}

			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_SKIP, org.getName());
				continue;
			}

			long rows = liveCallRoutingDAO.purgeLiveCallRoutingEvents(org.getCustomerId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_FOR, rows, org.getName(), retentionDays);
		}
	}
	
	@Override
	public void purgeExpiredElasticIncidents()
	{
		// Does no purging; only a warning is logged.
		logWarn(LogMessages.PURGE_EXPIRED_ELASTIC_INCIDENT_LEGACY);
	}

	@Override
	public void purgeExpiredRecipientResponseStats()
	{
		// Same retention gate as purgeExpiredIncidents, applied to recipient response statistics.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_SKIP, org.getName());
				continue;
			}

			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_SKIP, org.getName());
				continue;
			}

			long rows = recipientResponseStatsDAO.purgeRecipientResponseStats(org.getId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_FOR, rows, org.getName(), retentionDays);
		}
	}
	
	@Override
	public void purgeExpiredIncidentPerformanceStats()
	{
		// Same retention gate as purgeExpiredIncidents, applied to incident performance
		// statistics.
		Set<Organization> orgs = organizationService.getAllOrganizations();
		for (Organization org : orgs)
		{
			String retentionDaysStr = companyConstantService.getConstantValue(org.getId(),
					ConstantKey.AUDITSTORE_RETENTION_DAYS);
			if (!StringUtils.isNumeric(retentionDaysStr))
			{
				logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_SKIP, org.getName());
				continue;
			}
			
			int retentionDays = Integer.parseInt(retentionDaysStr);
			if (retentionDays < DatabaseManagementServiceImpl.MIN_RETENTION_DAY)
			{
				logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_SKIP, org.getName());
				continue;
			}
			
			long rows = incidentPerformanceStatsDAO.purgeIncidentPerformanceStats(org.getId(), retentionDays);
			logInfo(LogMessages.PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_FOR, rows, org.getName(), retentionDays);
		}
	}

	@Override
	public void seedJob()
	{
		// extract values
		SchedulableAPEJobs type = SchedulableAPEJobs.PROCESS_EXPIRED_DATA;

		// Reads six retention settings from the expired-data job's Quartz data map, with defaults
		// filling any missing or non-Long entry. It replaces the contents of data_retention_policy
		// with a single row of those settings. It then sends the job's cron schedule, with a
		// randomized second and minute, to the sequencer, stamped with the current instant.
		// Scheduler failures are rethrown as a RuntimeException.
		String jobName = type.getName();
		String groupName = type.getGroup();
		String triggerName = type.getTriggerName();

		try
		{
			JobDetail job = schedulerManager.getJobDetail(jobName, groupName);

			JobDataMap dataMap = job.getJobDataMap();
			long archiveRuntime = safeGetData(dataMap, JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString(),
					JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.defaultLongValue());
			long purgeArchive = safeGetData(dataMap, JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString(),
					JobParameter.PURGE_ARCHIVE_DATA_PERIOD.defaultLongValue());
			long expiredCoverage = safeGetData(dataMap,
					JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString(),
					JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.defaultLongValue());
			long expiredSecurity = safeGetData(dataMap,
					JobParameter.EXPIRED_SECURITY_WEBSERVICE_AUDIT_RETENTION_PERIOD.toString(),
					JobParameter.EXPIRED_SECURITY_WEBSERVICE_AUDIT_RETENTION_PERIOD.defaultLongValue());
			long expiredStatistics = safeGetData(dataMap,
					JobParameter.EXPIRED_STATISTICS_RETENTION_PERIOD.toString(),
					JobParameter.EXPIRED_STATISTICS_RETENTION_PERIOD.defaultLongValue());
			long revisionData = safeGetData(dataMap,JobParameter.REVISION_DATA_RETENTION_PERIOD.toString(),
					JobParameter.REVISION_DATA_RETENTION_PERIOD.defaultLongValue());
			
			// now save into database
			JdbcTemplate jdbcTemplate = ((DatabaseManagementDAOImpl) getDatabaseManagementDAO()).getJdbcTemplate();
			// The cast above requires the injected DAO to be DatabaseManagementDAOImpl. The delete
			// runs first so that the table holds one policy row after the insert; the delete and
			// the insert are two separate updates.
			jdbcTemplate.update("DELETE FROM data_retention_policy");
			// Columns follow the order of the six values read above, and the values are bound as
			// parameters.
			jdbcTemplate.update(conn ->
			{
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO data_retention_policy(archive_runtime, purge_archive, expired_coverage, expired_security, expired_statistics, revision_data) VALUES (?, ?, ?, ?, ?, ?)");
				ps.setObject(1, archiveRuntime);
				ps.setObject(2, purgeArchive);
				ps.setObject(3, expiredCoverage);
				ps.setObject(4, expiredSecurity);
				ps.setObject(5, expiredStatistics);
				ps.setObject(6, revisionData);
				return ps;
			});
			
			// The trigger is assumed to be a CronTrigger; any other trigger type throws
			// ClassCastException here.
			CronTrigger trigger = (CronTrigger) schedulerManager.getTrigger(triggerName, groupName);

			String cronExpression = trigger.getCronExpression();

			// broadcast job on node start
			dbJobSequencerService.sendScheduledJob(DbJobSequencerServiceImpl.JobType.DBM, randomizeMinuteAndSeconds(cronExpression), Instant.now());
		}
		catch (SchedulerException ex)
		{
			throw new RuntimeException("Failed to seed DBM job", ex);
		}
	}

	/**
	 * Helper method to randomize minute and second of a cron string
	 * <p>
	 * The provided cron string is expected to be valid, so we aren't doing any safety checks
	 * 
	 * @param cronString the cron string to be randomized.
	 * @return the modified cron string.
	 */
	String randomizeMinuteAndSeconds(String cronString) throws SchedulerException
	{
		// Quartz cron puts seconds first and minutes second, so only those two fields change and
		// the hour and day fields are kept. Example: "0 30 2 * * ?" may become "17 5 2 * * ?".
		// Each new value is drawn from 0 to 59.
		String[] components = cronString.split(CRON_DELIMITER);
		components[0] = Integer.toString(ThreadLocalRandom.current().nextInt(60));
		components[1] = Integer.toString(ThreadLocalRandom.current().nextInt(60));
		return String.join(CRON_DELIMITER, components);
	}

	private long safeGetData(JobDataMap map, String key, long defaultValue)
	{
		// Only a Long stored under the key is used; a missing key or a value of another type falls
		// back to defaultValue. Example: an Integer 5 gives defaultValue, while a Long 5 gives 5.
		Object value = map.get(key);

		return (value != null && value instanceof Long ? (Long) value : defaultValue);
	}

	/**
	 * Returns the start of the rule's next occurrence after target, or null when there is none.
	 */
	private Date getNextActiveTimeframe(DateRule rule, Date target)
	{
		DateRange nextTimeframe = rule.getNextOccurrence(target);

		if (nextTimeframe == null)
		{
			return null;
		}

		return nextTimeframe.getStartDate();
	}

	/**
	 * Returns the end, not the start, of the previous occurrence, or null when there is none.
	 */
	private Date getPreviousActiveTimeframe(DateRule rule, Date target)
	{
		DateRange previousTimeframe = rule.getPreviousOccurrence(target);
		if (previousTimeframe == null)
		{
			return null;
		}
		return previousTimeframe.getEndDate();
	}

	/**
	 * Sets the ScheduleDAO, used to access the data access functions for schedules
	 *
	 * @param scheduleDAO
	 *            the scheduleDAO to set
	 */
	public void setScheduleDAO(ScheduleDAO scheduleDAO)
	{
		this.scheduleDAO = scheduleDAO;
	}

	/**
	 * Sets the TeamDAO, used to access the data access functions for teams
	 *
	 * @param teamDAO
	 *            the teamDAO to set
	 */
	public void setTeamDAO(TeamDAO teamDAO)
	{
		this.teamDAO = teamDAO;
	}

	public void setDeviceDAO(DeviceDAO deviceDAO)
	{
		this.deviceDAO = deviceDAO;
	}

	public void setPersonDAO(PersonDAO personDAO)
	{
		this.personDAO = personDAO;
	}

	public void setPasswordResetDAO(PasswordResetDAO passwordResetDAO)
	{
		this.passwordResetDAO = passwordResetDAO;
	}

	public void setExternalPropertySetDAO(ExternalPropertySetDAO externalPropertySetDAO)
	{
		this.externalPropertySetDAO = externalPropertySetDAO;
	}

	public void setIntegrationDAO(IntegrationDAO integrationDAO)
	{
		this.integrationDAO = integrationDAO;
	}

	public void setIntegrationAgentDAO(IntegrationAgentDAO integrationAgentDAO)
	{
		this.integrationAgentDAO = integrationAgentDAO;
	}

	public void setSignalDAO(SignalDAO signalDAO)
	{
		this.signalDAO = signalDAO;
	}

	public void setSecurityAuditDAO(SecurityAuditDAO securityAuditDAO)
	{
		this.securityAuditDAO = securityAuditDAO;
	}

	public void setWebServiceAuditDAO(WebServiceAuditDAO webServiceAuditDAO)
	{
		this.webServiceAuditDAO = webServiceAuditDAO;
	}

	public void setEpicJobDAO(EpicJobDAO epicJobDAO)
	{
		this.epicJobDAO = epicJobDAO;
	}

	public void setOrganizationService(OrganizationService organizationService)
	{
		this.organizationService = organizationService;
	}

	public void setEventDAO(EventDAO eventDAO)
	{
		this.eventDAO = eventDAO;
	}

	public void setGroupDAO(GroupDAO groupDAO)
	{
		this.groupDAO = groupDAO;
	}

	public void setScriptContextDAO(ScriptContextDAO scriptContextDAO)
	{
		this.scriptContextDAO = scriptContextDAO;
	}

	public void setProcessDAO(ProcessDAO processDAO)
	{
		this.processDAO = processDAO;
	}

	public DbJobSequencerService getDbJobSequencerService()
	{
		return dbJobSequencerService;
	}

	public void setDbJobSequencerService(DbJobSequencerService dbJobSequencerService)
	{
		this.dbJobSequencerService = dbJobSequencerService;
	}

	public SchedulerManager getPersistentSchedulerManager()
	{
		return schedulerManager;
	}

	public void setPersistentSchedulerManager(SchedulerManager persistentSchedulerManager)
	{
		this.schedulerManager = persistentSchedulerManager;
	}

	public void setAttachmentStorageService(final AttachmentStorageService attachmentStorageService)
	{
		this.attachmentStorageService = attachmentStorageService;
	}

	public void setCompanyConstantService(CompanyConstantService companyConstantService)
	{
		this.companyConstantService = companyConstantService;
	}

	public void setServiceDAO(ServiceDAO serviceDAO)
	{
		this.serviceDAO = serviceDAO;
	}
	
	public void setPostIncidentDAO(PostIncidentDAO postIncidentDAO)
	{
		this.postIncidentDAO = postIncidentDAO;
	}

	public void setLiveCallRoutingDAO(LiveCallRoutingDAO liveCallRoutingDAO)
	{
		this.liveCallRoutingDAO = liveCallRoutingDAO;
	}
	
	public void setIncidentDAO(IncidentDAO incidentDAO)
	{
		this.incidentDAO = incidentDAO;
	}

	public void setRecipientResponseStatsDAO(RecipientResponseStatsDAO recipientResponseStatsDAO)
	{
		this.recipientResponseStatsDAO = recipientResponseStatsDAO;
	}
	
	public void setIncidentPerformanceStatsDAO(IncidentPerformanceStatsDAO incidentPerformanceStatsDAO)
	{
		this.incidentPerformanceStatsDAO = incidentPerformanceStatsDAO;
	}

	/**
	 * Finds expired events for the cutoff. For each event whose commodity has a non-empty
	 * xAppAttachmentsDirectory field, it deletes the listed directory through
	 * attachmentStorageService for the event's organization. A HibernateException during the
	 * lookup is logged and the method returns, so the caller's archive and purge steps still run.
	 */
	private void performAttachmentsCleanup(final Timestamp expiryTime, final boolean includesActive)
	{
		final List<Event> expiredEvents;

		try
		{
			expiredEvents = eventDAO.getExpiredEvents(expiryTime, includesActive);
		}
		catch (HibernateException e)
		{
			LOGGER.error("Error in retrieving RE attachment directories", e);
			return;
		}

		for (Event expiredEvent : expiredEvents)
		{
			CommodityField attachmentField = expiredEvent.getEventCommodity().getField("xAppAttachmentsDirectory");

			if (attachmentField != null && attachmentField.getValues().size() > 0)
			{
				// Only the first value is used and it must be a String; any further values in the
				// field are ignored.
				String directory = (String) attachmentField.getValues().get(0);

				Organization organization = organizationService.getOrganization(expiredEvent.getCompanyId());

				ApplicationMessageUtil.deleteDirectories(organization, this.attachmentStorageService,
						Lists.newArrayList(directory));
			}
		}
	}
	
	/**
	 * Picks the first ACTIVE organization that has a PURGE_ARCHIVE_BATCH_SIZE constant, in the
	 * order the organization service returns ids. That value is applied to both batch sizes of the
	 * database-management DAO. When no organization has the constant, the DAO keeps whatever batch
	 * size it already had.
	 */
	private void setBatchSize()
	{
		// create an ACTIVE list
		Long orgId = organizationService.getAllOrganizationIdsWithStatus(Arrays.asList(OrganizationStatus.ACTIVE))
			.stream()
			.filter(i -> companyConstantService.getConstantValue(i, ConstantKey.PURGE_ARCHIVE_BATCH_SIZE) != null)
			.findFirst()
			.orElse(null);
		if (orgId != null)
		{
			// A non-numeric constant makes parseInt throw NumberFormatException. Every caller
			// invokes this method before its DAO steps, so none of those steps run.
			int batchSize = Integer.parseInt(companyConstantService.getConstantValue(orgId, ConstantKey.PURGE_ARCHIVE_BATCH_SIZE));
			// Both setters are called on the concrete DatabaseManagementDAOImpl, so the injected
			// DAO must be that class.
			DatabaseManagementDAOImpl dao = (DatabaseManagementDAOImpl) getDatabaseManagementDAO();
			dao.setBatchSize(batchSize);
			dao.setPgOrphanedAuditEvsBatchSize(batchSize);
			
			LOGGER.info(String.format("Updating batch size from customer config. batchsize=%s", batchSize));
		}
	}	
}
