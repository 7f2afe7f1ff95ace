/*
 * Converts a team's members into an array of SoapFindTeamMember records, one for each member, in
 * list order. Each record takes its delay and cumulative delay from the team by position index,
 * and on rotating teams it also takes the in-rotation flag. It then gets its type, and for some
 * kinds its name and description, from the member's kind.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.List;

public class SoapFindTeamMemberList
{
	/**
	 * Left null by the no-argument constructor, and zero-length when built from a team with no
	 * members.
	 */
	SoapFindTeamMember[] member;

	public SoapFindTeamMemberList()
	{

	}

	public SoapFindTeamMemberList(SoapFindTeamMember[] member)
	{
		this.member = member;
	}

	public SoapFindTeamMemberList(Team team)
	{
		super();
		List<GroupableRecipient> groupableRecipient = team.getMembers();

		List<SoapFindTeamMember> memberList = new ArrayList<SoapFindTeamMember>();
		// i is the member's position, so the team's per-position delay lookups and its in-rotation
		// list must line up with the order of getMembers().
		int i = 0;
		for (GroupableRecipient recipient : groupableRecipient)
		{
			SoapFindTeamMember member = null;

			if (team.isRotation())
			{
				// Both delays arrive as text and go through Integer.parseInt, which throws
				// NumberFormatException for anything that is not a whole number. The in-rotation
				// list needs an entry at every member index.
				member = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
				member.setInRotation((Boolean) team.getInRotationList().get(i));
			}
			else
			{
				member = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
			}

			// The kind checks are separate ifs, so a recipient matching several kinds ends with
			// the type of the last match, in the order person, group, device, team, dynamic team.
			if (recipient.isPerson())
				member.setType(RecipientCategory.PERSON.toString());

			if (recipient.isGroup())
			{
				member.setDescription(((Group) recipient).getDescription());
				member.setType(RecipientCategory.GROUP.toString());
			}

			if (recipient.isDevice())
			{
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

		this.member = new SoapFindTeamMember[memberList.size()];
		memberList.toArray(this.member);
	}

	public SoapFindTeamMember[] getMember()
	{
		return this.member;
	}

	public void setMember(SoapFindTeamMember[] newMember)
	{
		this.member = newMember;
	}
}
