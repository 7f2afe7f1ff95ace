package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.TeamService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

public class CalendarBasedRotationJob  extends TelviRoObject implements StatefulJob {
    /**
     * Injected dependency on {@link AuditService}, used to save audit events.
     */
    private AuditService auditService;
    private TeamService teamService;

    /**
     * @see AuditService
     * @return the auditService
     */
    public AuditService getAuditService() {
        return auditService;
    }

    /**
     * @see AuditService
     * @param auditService the auditService to set
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * @return the teamService
     */
    public TeamService getTeamService() {
        return teamService;
    }

    /**
     * @param teamService the teamService to set
     */
    public void setTeamService(TeamService teamService) {
        this.teamService = teamService;
    }

    /**
     * Rotates the time based round robin teams, saving an audit event
     * before and after the rotation.
     * @param jobExecutionContext
     */
    public void execute(JobExecutionContext jobExecutionContext) {

        TelviRoAuditEvent startEvent = TelviRoAuditEvent.createEvent(
                TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobStarted);
        getAuditService().saveOrUpdateAuditEvent(startEvent);

        List<?> teamsProcessed = teamService.rotateTimeBasedRoundRobinTeams();

        TelviRoAuditEvent endEvent = TelviRoAuditEvent.createEvent(
                TelviRoAuditEventType.TEAM_CALENDAR_BASED_ROTATION_JOB, jobEnded + teamsProcessed.toString());
        getAuditService().saveOrUpdateAuditEvent(endEvent);
    }

    /**
     * Decodes a text stored XOR-encoded with a five character key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // audit texts, stored encoded
    private static final String jobStarted = decode("");
    private static final String jobEnded = decode("");
}
