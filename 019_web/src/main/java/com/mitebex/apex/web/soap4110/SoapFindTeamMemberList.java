/*
 * Turns a team's ordered members into an array of SoapFindTeamMember entries. Each person member
 * is swapped for the people the replacement lookup returns for the team owner and date range, so
 * one person can yield zero, one or several entries. Every other recipient yields exactly one
 * entry, with a name, description and type that depend on its kind. Delay, cumulative delay and
 * the in-rotation flag come from the team by the member's position.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.soap.PersonReplacement;
import com.mitebex.apex.web.soap.SoapFindTeamMember;

import java.util.ArrayList;
import java.util.List;

public class SoapFindTeamMemberList {

  SoapFindTeamMember[] member;

  /**
   * Leaves member null until setMember is called.
   */
  public SoapFindTeamMemberList() {
  }

  public SoapFindTeamMemberList(SoapFindTeamMember[] member) {
    this.member = member;
  }

  public SoapFindTeamMemberList(Team team, DateRange dateRange) {
    List<GroupableRecipient> groupableRecipient = team.getMembers();
    SoapFindTeamMember groupMember = null;
    List<SoapFindTeamMember> memberList = new ArrayList<SoapFindTeamMember>();
    // i counts positions in team.getMembers(), not in the output. This keeps delays and rotation
    // flags aligned with the source member even when replacements add or drop entries.
    int i = 0;
    for(GroupableRecipient recipient : groupableRecipient) {
      groupMember = null;


      /*******Look to see if there is an available Replacement, if so, add the Replacement to the list to notify instead***********/
      if(recipient.isPerson()) {
        // Every entry from one position gets that position's delays. An empty list makes the
        // person contribute no entry at all.
        List<Person> replacements = PersonReplacement.findReplacement(team.getOwner().getId(), (Person) recipient, dateRange);
        for(Person replacement : replacements) {
          // The delay strings are parsed with Integer.parseInt; a non-numeric value throws
          // NumberFormatException and aborts the whole list.
          groupMember = new SoapFindTeamMember(replacement.getTargetName(), "", replacement.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
          groupMember.setType(RecipientCategory.PERSON.toString());
          if (team.isRotation()) {
            // The in-rotation flag is set only for rotation or coverage-based teams; otherwise it
            // keeps SoapFindTeamMember's own default.
            groupMember.setInRotation(team.getInRotationList().get(i));
          } else if (team.isCoverageBased()) {
            groupMember.setInRotation(team.getInRotationList().get(i));
          }
          memberList.add(groupMember);
        }
      } else {
        // The entry starts with the target name and an empty description; the kind checks below
        // may overwrite the name, description and type.
        groupMember = new SoapFindTeamMember(recipient.getTargetName(), "", recipient.isActive(), Integer.parseInt(team.getDelayTimeForPosition(i)), Integer.parseInt(team.getCumulativeDelayForPosition(i)));
        // These are separate ifs, not else-ifs, so a recipient that reports several kinds ends
        // with the values of the last match. A recipient matching none gets no type here.
        if(recipient.isGroup()) {
          groupMember.setDescription(((Group) recipient).getDescription());
          groupMember.setType(RecipientCategory.GROUP.toString());
        }
        if(recipient.isDevice()) {
          // Devices are named by their notification target name instead of the target name.
          groupMember.setName(((Device) recipient).getNotificationTargetName());
          groupMember.setDescription(((Device) recipient).getDescription());
          groupMember.setType(RecipientCategory.DEVICE.toString());
        }
        if(recipient.isTeam()){
          groupMember.setName(((Team) recipient).getSubTargetName());
          groupMember.setDescription(((Team) recipient).getDescription());
          groupMember.setType(RecipientCategory.TEAM.toString());
        }
        if(recipient.isDynamicTeam()){
          groupMember.setDescription(((DynamicTeam) recipient).getDescription());
          groupMember.setType(RecipientCategory.DYNAMIC_TEAM.toString());
        }
        if (team.isRotation()) {
          groupMember.setInRotation(team.getInRotationList().get(i));
        } else if (team.isCoverageBased()) {
          groupMember.setInRotation(team.getInRotationList().get(i));
        }
        memberList.add(groupMember);
      }
      i++;
    }
    // The array is sized to the collected entries. For example, two persons with two and zero
    // replacements plus one group give 3 entries.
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
