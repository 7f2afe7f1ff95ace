/*
 * Purges and archives expired data through the injected DAOs, and reads partition state and the
 * database type. Age limits arrive as millisecond spans and become cutoff timestamps: now minus
 * the span, re-expressed through getPersonalizedDate in the STR_DEF_TIME_ZONE zone.
 * processExpiredData is the core purge and expireRuntimeData drives it with fixed arguments.
 * Coverage expiry and low-use-user expiry run on their own from the schedule, team and
 * low-use-user DAOs. All collaborators are injected through setters and must be set before any
 * service method runs.
 */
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DatabaseManagementServiceImpl implements DatabaseManagementService {

	// dependency injection
	private DatabaseManagementDAO databaseManagementDAO;
	private MessageDAO messageDAO;
	private AuditService auditService;
	private ScheduleDAO scheduleDAO;
	private TeamDAO teamDAO;
	private LowUseUserDAO lowUseUserDAO;
	
	
	/**
	 * Both constants are computed once at class load by the masking helpers at the end of the
	 * class, so static initialisation order puts those helpers to work before any instance exists.
	 */
	private static final String STR_DEF_TIME_ZONE = unmask(toMaskedChars(""));
	private static final String DATE_FORMAT = unmask(toMaskedChars(""));
	
	private TelviRoSupportedDBMS currentDBMS;

	/**
	 * The product is evaluated in int as 86,400,000, which fits; MONTH_IN_MILLIS then multiplies a
	 * long, giving 2,592,000,000 without int overflow.
	 */
	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	private static final long MONTH_IN_MILLIS = DAY_IN_MILLIS * 30;
	
	@Override
	public Boolean isPartitionInUse() {
	    return getAuditService().isPartitionPruneAvailable();
	}
	
	@Override
	public void processExpiredData(long purgeAuditEventsDate, long purgeRuntimeDataDate, boolean purgeErrors) {
		
	    // A zero audit age together with partition pruning clears runtime data and returns, so
	    // neither the archive step nor the history purge runs.
	    if (getAuditService().isPartitionPruneAvailable() && purgeAuditEventsDate == 0L) {
	        // general purge request, when partitions enabled just clear the runtime
	        getDatabaseManagementDAO().clearAllRuntime();
	        return;
	    }
	    
		// 1. Take all runtime data that is older than this setting and store them as historical data
		Timestamp archiveAuditEventsTimestamp = new Timestamp(System.currentTimeMillis() - purgeAuditEventsDate);
		Timestamp purgeRuntimeDataTimestamp = new Timestamp(System.currentTimeMillis() - purgeRuntimeDataDate);

		// get our timestamps
		Timestamp archiveAuditEventsTimestampGMT = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone(STR_DEF_TIME_ZONE), archiveAuditEventsTimestamp).getTime());
		Timestamp historyarchiveAuditEventsTimestampGMT = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone(STR_DEF_TIME_ZONE), purgeRuntimeDataTimestamp).getTime());

		// archive all data
		getDatabaseManagementDAO().archiveRuntimeData(archiveAuditEventsTimestampGMT, purgeErrors);

		// 2. Delete any historical data that is now older than this setting
		getDatabaseManagementDAO().purgeArchivedData(historyarchiveAuditEventsTimestampGMT);
	}

	@Override
	public void purgeExpiredRevisionData(long purgeRevisionDataDate) {
		Timestamp purgeRevisionsTimestamp = new Timestamp(System.currentTimeMillis() - purgeRevisionDataDate);
		
		// get our timestamps
		Timestamp purgeRevisionsTimestampGMT = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone(STR_DEF_TIME_ZONE), purgeRevisionsTimestamp).getTime());
		
		// 3. Delete any revision data that is now older than this setting
		getDatabaseManagementDAO().purgeExpiredRevisionData(purgeRevisionsTimestampGMT);
	}
	
	@Override
	public int purgeExpiredPerformanceData(long purgePerformanceDataDate) {
		Timestamp purgeRevisionsTimestamp = new Timestamp(System.currentTimeMillis() - purgePerformanceDataDate);
		
		// get our timestamps
		Timestamp purgeRevisionsTimestampGMT = new Timestamp(getPersonalizedDate(TimeZone.getTimeZone(STR_DEF_TIME_ZONE), purgeRevisionsTimestamp).getTime());
		
		// Delete any performance data that is now older than this setting
		return getDatabaseManagementDAO().purgeExpiredPerformanceData(purgeRevisionsTimestampGMT);
	}

	@Override
	public void expireRuntimeData(Person person, PurgeType purgeType) {
		
		// Messages are deleted for every purge type; only the two types tested below also purge
		// runtime data.
		getMessageDAO().deleteAllMessages();
		
		if (purgeType == PurgeType.DELETE_ALL_RUNTIME_HISTORICAL_DATA) {
			// With ages of zero both cutoffs are the current time. With partition pruning this
			// takes the clearAllRuntime path instead.
			processExpiredData(0, 0, true);
		} else if (purgeType == PurgeType.DELETE_ALL_RUNTIME_DATA) {
			// The history age equals the current time, so its cutoff lands near the epoch and
			// archived history is kept, while the zero audit age archives all runtime data.
			processExpiredData(0, System.currentTimeMillis(), true);
		}
		
	}

	@Override
	public TelviRoSupportedDBMS getCurrentDBMS() {
		// Fetched from the DAO on first use and then reused for the life of this instance.
		if (currentDBMS == null) {
			currentDBMS = getDatabaseManagementDAO().getCurrentDBMS();
		}
		return currentDBMS;
	}

	@Override
	public void savePurgeAuditEvent(Person person, PurgeType purgeType) {
		PurgeAuditEvent auditEvent = new PurgeAuditEvent();
		auditEvent.setInitiator(person.getTargetName());
		auditEvent.setPurgeType(purgeType);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
	}

	@Override
	public void updateDatabase(List<String> SQLupdateScripts, List<String> SQLauditScripts, List<String> SQLalarmScripts) {
		getDatabaseManagementDAO().updateDatabase(SQLupdateScripts, SQLauditScripts, SQLalarmScripts);
	}

	/**
	 * Formats the instant in zone tz and then parses that text with a formatter using the JVM
	 * default zone. The wall-clock fields kept by DATE_FORMAT are therefore reread as local time,
	 * shifting the instant by the offset between the two zones. If parsing fails, the result is
	 * null.
	 */
	private static Date getPersonalizedDate(TimeZone tz, Timestamp timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String s = getPersonalizedDateString(tz, timestamp);
		Date date = null;
		try {
			date = sdf.parse(s);
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
			return null;
		}
		return date;
	}
	
	private static String getPersonalizedDateString(TimeZone tz, Timestamp timestamp) {
		// A null timestamp yields an empty string, which the parse in getPersonalizedDate then has
		// to handle.
		if (timestamp == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(tz);
		try {
			return sdf.format(timestamp.getTime());
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
			return "";
		}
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
		
	@Override
	public void processExpiredCoverages(long expirationTimePeriod) {
	    for (CoverageTimeframe coverage : scheduleDAO.getAllSchedules()) {
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeZone(TimeZone.getTimeZone(DatabaseManagementServiceImpl.STR_DEF_TIME_ZONE));
	        
	        // The zone set on the calendar does not change getTime, so currentDate is simply the
	        // current instant.
	        Date currentDate = cal.getTime();
	        Date expiredDate = null;
	        
            // One-time schedules use their last active timeframe, and holiday containers use their
            // end date. Other schedules prefer the next timeframe, so any schedule with a future
            // timeframe gets a date ahead of now and is never removed.
            if (coverage.isOneTimeSchedule()) {
                expiredDate = coverage.getPreviousActiveTimeframe(currentDate);
                        
            } else if (coverage.isHolidayContainerSchedule()) {
                HolidayContainer holidayContainer = (HolidayContainer) coverage.getHolidayContainer();
                expiredDate = holidayContainer.getEndDate();
                
            } else {
                expiredDate = coverage.getNextActiveTimeframe(currentDate);
                if (expiredDate == null) {
                    expiredDate = coverage.getPreviousActiveTimeframe(currentDate);
                }
            }

	        // Removal needs the gap to exceed the period: with a 30-day period, a schedule last
	        // active 45 days ago is removed, and one active 20 days ago stays.
	        if (expiredDate != null && (currentDate.getTime() - expiredDate.getTime()) > expirationTimePeriod) {
	            scheduleDAO.removeSchedule(coverage);
	        }
	    }
	    
	    // 2: Delete any orphaned Teams (teams with no references of any kind)
	    scheduleDAO.persistCoverage(null);
	    // Orphaned teams are looked up only after the schedule removals above, so teams that just
	    // lost their last schedule can be included.
	    for (Team team : teamDAO.getOrphanedTeams()) {
	        teamDAO.deleteTeam(team);
	    }
        teamDAO.persistTeam(null);
	}
	
	@Override
	public void processExpiredLowUseUserData(long purgePeriod) {
	    // Integer division turns the period into whole 30-day months: 90 days gives 3, and 59 days
	    // gives 1.
	    int months = (int)(purgePeriod / MONTH_IN_MILLIS);
	    
	    Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.MONTH, -months);
	    
	    // Calendar.MONTH is zero-based, hence the +1. If the current month is March, going back 3
	    // months gives month 12 of the previous year.
	    int month = cal.get(Calendar.MONTH) + 1;
	    int year = cal.get(Calendar.YEAR);
        
        getLowUseUserDAO().processExpired(year, month);
	}

    public ScheduleDAO getScheduleDAO() {
        return scheduleDAO;
    }

    public void setScheduleDAO(ScheduleDAO coverageDAO) {
        this.scheduleDAO = coverageDAO;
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

    // string constants are stored XOR-masked and unmasked once at class load
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x26;
        }
        return chars;
    }

    private static String unmask(char[] chars) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so the key
        // sequence repeats every five characters. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 0x31;
                break;
            case 1:
                key = 0x7E;
                break;
            case 2:
                key = 0x4D;
                break;
            case 3:
                key = 0x28;
                break;
            default:
                key = 0x26;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
	
}
