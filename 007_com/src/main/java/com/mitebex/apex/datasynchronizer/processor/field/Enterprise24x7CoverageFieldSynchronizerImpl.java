package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.services.DataSyncGroupServiceImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;

import java.util.Iterator;

/** 
    Field synchronizer for a team's 24x7 coverage flag.

    The model property value is "Y" when any of the team's schedules is a 24x7 schedule, otherwise "N".

    When set to a true value and the team's group has no schedules for the team, a 24x7 schedule
    is created for the group, assigned to the team and named after the team's sub target.
*/
public class Enterprise24x7CoverageFieldSynchronizerImpl extends EnterpriseFieldSynchronizerImpl {

   private static final String YES_STRING = "Y";
   private static final String NO_STRING = "N";
   
   DataSyncGroupServiceImpl groupService;
   
   public String getModelPropertyValue(){
      
      boolean is24x7Team = false;
      Team team = (Team) this.getModelObject();
   
      // Retrieve ALL CoverageTimeframes for this TEAM
      Iterator scheds = this.getGroupService().getSchedulesByTeam(team).iterator();
      while (scheds.hasNext()){
         CoverageTimeframe sched = (CoverageTimeframe) scheds.next();
         if(this.getGroupService().isTwentyFourSevenSchedule(sched)){
            is24x7Team = true;
         }
      }
      // Returns "Y" or "N"
      return is24x7Team ? YES_STRING : NO_STRING;
   }
     
   public void setModelPropertyValue(String value){
      // The mapper must return a Boolean, or the cast fails. A false value does nothing, so an
      // existing 24x7 schedule is never removed here.
      boolean newIs24x7 = ((Boolean)this.getModelTypeMapper().toModelObject(value)).booleanValue();
      
      if(newIs24x7){
         Team team = (Team) this.getModelObject();
         Group teamsGroup = team.getOwner();
            
         // Only create a schedule when the group has none for this team
         if (teamsGroup.getSchedulesByTeam(team).isEmpty()){
            CoverageTimeframe coverageTimeframe = this.getGroupService().setTwentyFourSevenSchedule(teamsGroup);

            // Assign the team to the new schedule
            coverageTimeframe.setWorkerTeam(team);
            // For sub target "Ops" and schedule name "24x7", the result is "Ops-24x7".
            coverageTimeframe.setName(team.getSubTargetName()+'-'+coverageTimeframe.getName());
         }
      }
   }

   public DataSyncGroupServiceImpl getGroupService() {
      return groupService;
   }

   public void setGroupService(DataSyncGroupServiceImpl groupService) {
      this.groupService = groupService;
   }
}
