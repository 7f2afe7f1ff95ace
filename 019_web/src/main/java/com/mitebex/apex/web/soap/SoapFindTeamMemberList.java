package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.List;

public class SoapFindTeamMemberList {
    SoapFindTeamMember[] member;

    public SoapFindTeamMemberList() {
    }

    public SoapFindTeamMemberList(SoapFindTeamMember[] member) {
        this.member = member;
    }

    /**
     * A person member can expand into several entries (replacements, plus the person when needed),
     * so the array can be longer than team.getMembers().
     */
    public SoapFindTeamMemberList(Team team, DateRange dateRange)
    {

        List<GroupableRecipient> groupableRecipient = team.getMembers();
        List<SoapFindTeamMember> memberList = new ArrayList<SoapFindTeamMember>();

        // i counts team positions, not output entries. Every entry produced for one person shares
        // that position's delays and in-rotation flag.
        int i=0;
        for(GroupableRecipient recipient : groupableRecipient)
        {
            SoapFindTeamMember groupMember = null;
            if(recipient.isPerson())
            {
                List<Person> replacements = PersonReplacement.findReplacement(team.getOwner().getId(), (Person) recipient, dateRange);
                for (Person replacement : replacements) {
                    // Delays arrive as strings. A non-numeric value makes Integer.parseInt throw
                    // NumberFormatException.
                    groupMember = new SoapFindTeamMember(replacement.getTargetName(),"",replacement.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
                    groupMember.setType(RecipientCategory.PERSON.toString());
                    if(team.isRotation() || team.isCoverageBased())
                    {
                        // Indexed by team position. This is set only for rotation or
                        // coverage-based teams; otherwise inRotation keeps its default.
                        groupMember.setInRotation((Boolean) team.getInRotationList().get(i));
                    }
                    memberList.add(groupMember);
                }
            }
            else {

                // The name defaults to the target name. The device and team branches overwrite it.
                groupMember = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(),Integer.parseInt(team.getDelayTimeForPosition(i)),Integer.parseInt(team.getCumulativeDelayForPosition(i)));

                // These checks are independent ifs, so if more than one held, the last one would
                // set type and description.
                if(recipient.isGroup())
                {
                    groupMember.setDescription(((Group)recipient).getDescription());
                    groupMember.setType(RecipientCategory.GROUP.toString());
                }
                if(recipient.isDevice())
                {
                    groupMember.setName(((Device)recipient).getNotificationTargetName());
                    groupMember.setDescription(((Device)recipient).getDescription());
                    groupMember.setType(RecipientCategory.DEVICE.toString());

                }
                if(recipient.isTeam())
                {
                    groupMember.setName(((Team)recipient).getSubTargetName());
                    groupMember.setDescription(((Team)recipient).getDescription());
                    groupMember.setType(RecipientCategory.TEAM.toString());
                }
                if(recipient.isDynamicTeam())
                {
                    groupMember.setDescription(((DynamicTeam)recipient).getDescription());
                    groupMember.setType(RecipientCategory.DYNAMIC_TEAM.toString());
                }
                if(team.isRotation() || team.isCoverageBased() )
                {
                    groupMember.setInRotation((Boolean) team.getInRotationList().get(i));
                }
                memberList.add(groupMember);
            }


            i++;

        }
        member = new SoapFindTeamMember[memberList.size()];
        memberList.toArray(member);
    }

    public SoapFindTeamMember[] getMember() {
        return member;
    }

    public void setMember(SoapFindTeamMember[] member) {
        this.member = member;
    }
}
