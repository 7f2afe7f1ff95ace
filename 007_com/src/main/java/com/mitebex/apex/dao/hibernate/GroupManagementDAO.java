/*
 * Data access for groups, their coverages and team members. Paged reads return BufferedResults
 * from a start index and buffer size, counts and checks answer single questions, and updates
 * change or remove team members and vacation replacements. Methods that split coverages into
 * active and expired take the user's time zone.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.ShiftOrTeam;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamMember;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.server.group.MemberCoveragesDTO;
import java.util.TimeZone;

public interface GroupManagementDAO {

    BufferedResults<CoverageTimeframe> getActiveCoveragesByGroup(int startIndex, int bufferSize, long groupId, long includeCoverageId, TimeZone userTimeZone);

    BufferedResults<ShiftOrTeam> getExpiredCoveragesByGroup(int startIndex, int bufferSize, long groupId, TimeZone userTimeZone);

    boolean doesGroupContainExpiredCoverages(long groupId, TimeZone userTimeZone);

    /**
     * Unlike the active and expired reads, this takes no time zone.
     */
    BufferedResults<CoverageTimeframe> getAllCoveragesByGroup(int startIndex, int bufferSize, long groupId);

    int getActiveCoveragesCountByGroup(long groupId, TimeZone userTimeZone);

    boolean isRecipientInTeam(long teamId, long recipientId);

    int getTeamMembersCount(long teamId);

    BufferedResults<TeamMember> getTeamMembers(int startIndex, int bufferSize, long teamId);

    void updateTeamMemberInRotation(long teamId, TeamMember teamMember);

    void updateTeamMemberEscalation(long teamId, TeamMember teamMember);

    void removeTeamMember(long teamId, TeamMember teamMember);

    /**
     * Takes the Team and recipient objects rather than ids, unlike the other team member methods.
     */
    void addTeamMemberToEnd(Team team, GroupableRecipient recipient);

    int getMemberCount(long groupId);

    /**
     * The argument order differs from the other paged reads: groupId comes before startIndex and
     * bufferSize.
     */
    BufferedResults<MemberCoveragesDTO> getMemberCoverages(long groupId, int startIndex, int bufferSize, boolean isAscending, TimeZone userTimeZone);

    boolean isCoverageExpired(CoverageTimeframe coverageTimeframe, TimeZone userTimeZone);

    void deleteCoverageVacationReplacements(Group coverage, Person person);

    void removeGroupVacationReplacements(Group coverage);

    void removeTeamMembers(long teamId);
}
