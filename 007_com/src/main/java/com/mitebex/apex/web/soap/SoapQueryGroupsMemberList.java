/*
 * Carries a team's members as an array of SOAP member entries. The Team constructor walks the
 * members in order and uses a running index to read each position's delay and cumulative delay
 * from the team. Rotation teams also get an in-rotation flag per member, and each entry copies its
 * description from whichever recipient kind applies.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.List;

public class SoapQueryGroupsMemberList {

	SoapQueryGroupsMember[] member;

	public SoapQueryGroupsMemberList(){
		
	}
	
	public SoapQueryGroupsMemberList(SoapQueryGroupsMember[] member) {
		this.member = member;
	}

	public SoapQueryGroupsMemberList(Team team) {
		
		List<GroupableRecipient> groupableRecipient = team.getMembers();

		// Convert each team member, in position order, into its SOAP representation.
		List<SoapQueryGroupsMember> memberList = new ArrayList<SoapQueryGroupsMember>();
		int i = 0;
		for (GroupableRecipient recipient : groupableRecipient) {
			SoapQueryGroupsMember groupMember = null; 
			// Both branches build the member the same way. Only a rotation team also gets the
			// in-rotation flag for position i, so its in-rotation list needs an entry for every
			// member.
			if (team.isRotation()) {
				groupMember = new SoapQueryGroupsMember(
						recipient.getTargetName(),
						"",
						recipient.isActive(),
						Integer.parseInt(team.getDelayTimeForPosition(i)),
						Integer.parseInt(team.getCumulativeDelayForPosition(i)));
				groupMember.setInRotation(team.getInRotationList().get(i));															
			} else {
				groupMember = new SoapQueryGroupsMember(
						recipient.getTargetName(),
						"",
						recipient.isActive(),
						Integer.parseInt(team.getDelayTimeForPosition(i)),
						Integer.parseInt(team.getCumulativeDelayForPosition(i)));
			}			
			// These kind checks are separate ifs, so a recipient that matches several kinds keeps
			// the description from the last one that matches.
			if (recipient.isGroup()) {
				groupMember.setDescription(((Group)recipient).getDescription());
			}
			if (recipient.isDevice()) {
				groupMember.setDescription(((Device)recipient).getDescription());
			}
			if (recipient.isTeam()) {
				groupMember.setDescription(((Team)recipient).getDescription());
			}
			if (recipient.isDynamicTeam()){
				groupMember.setDescription(((DynamicTeam)recipient).getDescription());
			}
			memberList.add(groupMember);
			i++;
		}
		member = new SoapQueryGroupsMember[memberList.size()];
		memberList.toArray(member);		
	}
	

	public SoapQueryGroupsMember[] getMember() {
		return member;
	}

	public void setMember(SoapQueryGroupsMember[] member) {
		this.member = member;
	}

}
