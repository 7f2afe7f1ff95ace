/*
 * Turns a team's members into the array of output entries sent in replies. Each entry carries the
 * delay and cumulative delay for its position in the team. Type, name and description depend on
 * whether the member is a person, group, device, team or dynamic team. One constructor lists
 * members as stored; the other replaces each person by the people PersonReplacement finds for a
 * date range, so a single position can yield several entries.
 */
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
    /**
     * Holds the output entries in team order, with replacement entries inserted where persons were
     * expanded.
     */
    SoapFindTeamMember[] member;

    public SoapFindTeamMemberList() {
    }

    public SoapFindTeamMemberList(SoapFindTeamMember[] member) {
        this.member = member;
    }

	/**
	 * Lists the members as the team holds them, without looking for replacements.
	 */
	public SoapFindTeamMemberList(Team team)
	{
		super();
		List<GroupableRecipient> groupableRecipient = team.getMembers();

		List<SoapFindTeamMember> memberList = new ArrayList<SoapFindTeamMember>();
		// i is the member's position, used to look up its delays and in-rotation flag.
		int i = 0;
		for (GroupableRecipient recipient : groupableRecipient)
		{
			SoapFindTeamMember member = null;

			if (team.isRotation())
			{
				// Delays come back as strings and are parsed, so a non-numeric value throws
				// NumberFormatException.
				member = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
				member.setInRotation(team.getInRotationList().get(i));
			}
			else
			{
				member = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
			}

			// These checks are not exclusive: if several match, the last one sets the type, and if
			// none match the type stays unset.
			if (recipient.isPerson())
				member.setType(RecipientCategory.PERSON.toString());

			if (recipient.isGroup())
			{
				member.setDescription(((Group) recipient).getDescription());
				member.setType(RecipientCategory.GROUP.toString());
			}

			if (recipient.isDevice())
			{
				// A device entry is named by its notification target name rather than its target
				// name.
				member.setName(((Device) recipient).getNotificationTargetName());
				member.setDescription(((Device) recipient).getDescription());
				member.setType(RecipientCategory.DEVICE.toString());
			}

			if (recipient.isTeam())
			{
				member.setName(((Team) recipient).getSubTargetName());
				member.setDescription(((Team) recipient).getDescription());
				member.setType(RecipientCategory.TEAM.toString());
			}

			if (recipient.isDynamicTeam())
			{
				member.setDescription(((DynamicTeam) recipient).getDescription());
				member.setType(RecipientCategory.DYNAMIC_TEAM.toString());
			}

			memberList.add(member);
			i++;
		}

		// The array is sized to the list, so toArray fills it in place.
		this.member = new SoapFindTeamMember[memberList.size()];
		memberList.toArray(this.member);
	}

    /**
     * Example: for members [A, device D], where A is replaced by R for part of the range, the
     * entries are R, A, D. R and A both carry position 0's delays, and D carries position 1's.
     */
    public SoapFindTeamMemberList(Team team, DateRange dateRange)
    {

        List<GroupableRecipient> groupableRecipient = team.getMembers();
        List<SoapFindTeamMember> memberList = new ArrayList<SoapFindTeamMember>();

        int i=0;
        for(GroupableRecipient recipient : groupableRecipient)
        {
            SoapFindTeamMember groupMember = null;
            if(recipient.isPerson())
            {
                // The owner's id serves as the group id, so coverage replacements are matched
                // against the team's owner.
                List<Person> replacements = PersonReplacement.findReplacement(team.getOwner().getId(), (Person) recipient, dateRange);
                for (Person replacement : replacements) {
                    // Each entry uses the replacement's own name and active flag but the delays of
                    // the original person's position.
                    groupMember = new SoapFindTeamMember(replacement.getTargetName(),"",replacement.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
                    groupMember.setType(RecipientCategory.PERSON.toString());
                    // Here coverage-based teams also get the in-rotation flag, which the Team-only
                    // constructor sets only for rotation teams.
                    if(team.isRotation() || team.isCoverageBased())
                    {
                        groupMember.setInRotation(team.getInRotationList().get(i));
                    }
                    memberList.add(groupMember);
                }
            }
            else {

                groupMember = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(),Integer.parseInt(team.getDelayTimeForPosition(i)),Integer.parseInt(team.getCumulativeDelayForPosition(i)));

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
                    groupMember.setInRotation(team.getInRotationList().get(i));
                }
                memberList.add(groupMember);
            }


            // i moves once per team member, however many replacement entries a person produced.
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
