/*
 * Runs as a Quartz job that rotates time based round robin teams through TeamService and brackets
 * the rotation with two audit events saved through AuditService. Both services are injected by
 * setter and must be set before execute runs.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.TeamService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Job that rotates time based round robin teams and audits the start and end of the rotation.
 * 
 */
public class CalendarBasedRotationJob extends TelviRoObject implements StatefulJob
{

    /**
     * Read through its getter inside execute, while teamService below is used directly as a field.
     */
    private AuditService auditService;

    public AuditService getAuditService()
    {
        return auditService;
    }
    
    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }
        
    private TeamService teamService;
    
    public TeamService getTeamService() 
    {
        return teamService;
    }

    public void setTeamService(TeamService teamService) 
    {
        this.teamService = teamService;
    }


    private static final String jobStarted = "Calendar Based Rotation Job Started";
    private static final String jobEnded = "Calendar Based Rotation Job Ended - Teams rotated: ";
    
    /**
     * Audits the start, rotates, then audits the end with the rotated team ids appended; for
     * example ids 3 and 7 give "...Teams rotated: [3, 7]". If rotation throws, only the start
     * event is saved.
     */
    public void execute(JobExecutionContext context)
    {
        TelviRoAuditEvent auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobStarted);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        
        // Rotate!
        List<Long> teamIds = teamService.rotateTimeBasedRoundRobinTeams();
        auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, 
                                                      jobEnded.concat(teamIds.toString()));
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
    }
    
}
