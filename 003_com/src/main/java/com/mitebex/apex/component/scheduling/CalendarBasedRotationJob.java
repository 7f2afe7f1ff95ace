/*
 * Runs as a Quartz stateful job that asks the team service to rotate time-based round robin teams
 * and records each run in the audit trail. Every execution saves a start audit event, then either
 * an end event listing the rotated team ids or an error event carrying the exception message, all
 * under the default organization id. Both services come in through setters and must be set before
 * execute runs.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.TeamService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Job that will manage time based round robin teams
 * 
 */
public class CalendarBasedRotationJob extends TelviRoObject implements StatefulJob {

	private AuditService auditService;
	private TeamService teamService;
	
	private static final String jobStarted = "Calendar Based Rotation Job Started";
	private static final String jobEnded = "Calendar Based Rotation Job Ended - Teams rotated: ";
	private static final String jobError = "Calendar Based Rotation Job caused error: ";


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(JobExecutionContext context) {

		TelviRoAuditEvent auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobStarted, Organization.DEFAULT_ORG_ID);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		
		try {
			List<Long> teamIds = teamService.rotateTimeBasedRoundRobinTeams();
			// The ids are written in the list's bracketed form, so rotating teams 3 and 7 gives
			// "...Teams rotated: [3, 7]", and an empty list gives "[]".
			auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobEnded + teamIds.toString(), Organization.DEFAULT_ORG_ID);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		} catch (Exception ex) {
			// Any exception from rotating or from saving the end event lands here and is not
			// rethrown. The message may be null, in which case string concatenation appends the
			// text "null".
			logStackTrace(ex);
			auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobError + ex.getMessage(), Organization.DEFAULT_ORG_ID);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}

	}
	
	/**
	 * @return the auditService
	 */
	public AuditService getAuditService() {
		return auditService;
	}

	/**
	 * @param auditService
	 *            the auditService to set
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	/**
	 * @return the TeamService
	 */
	public TeamService getTeamService() {
		return teamService;
	}

	/**
	 * @param teamService
	 *            the teamService to set
	 */
	public void setTeamService(TeamService teamService) {
		this.teamService = teamService;
	}
}
