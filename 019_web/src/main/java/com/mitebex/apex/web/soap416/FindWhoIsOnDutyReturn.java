/*
 * Builds the reply to a who-is-on-duty query for one group over a date range: a GMT server
 * timestamp, the status text, the group's name, supervisors, timezone and schedules, and, if
 * asked, a flattened list of every user, nested group, team, dynamic team and device reachable
 * through the schedules active in that range. The constructor does all the work.
 * recursiveGetRecipients walks the recipient graph and fills shared collections passed down each
 * call, and isDeviceScheduled filters devices by their own timeframe. The collections are then
 * converted into typed SOAP arrays and placed in detailedRecipientList. The getters and setters
 * only read and write the fields.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.soap.PersonReplacement;
import com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeam;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeamList;
import com.mitebex.apex.web.soap.SoapDetailedEmailDevice;
import com.mitebex.apex.web.soap.SoapDetailedGenDevice;
import com.mitebex.apex.web.soap.SoapDetailedGroup;
import com.mitebex.apex.web.soap.SoapDetailedGroupList;
import com.mitebex.apex.web.soap.SoapDetailedIMDevice;
import com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedTeam;
import com.mitebex.apex.web.soap.SoapDetailedTeamList;
import com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedUser;
import com.mitebex.apex.web.soap.SoapDetailedUserList;
import com.mitebex.apex.web.soap.SoapDetailedVoiceDevice;
import com.mitebex.apex.web.soap.SoapGroupTimezone;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisorList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapScheduleList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each field stays null (or false) unless the constructor sets it, so the group-dependent fields
 * are absent from a reply built with a null group.
 */
public class FindWhoIsOnDutyReturn {
	// return the status message
	String status;

	// return the current server time stamp
	String serverTimestamp;


	// Return the name of the group
	String groupName;

	// Returns true if the group is owned by another system.
	boolean externallyOwned;

	// Return the list of team supervisor
	SoapQueryGroupsSupervisorList supervisors;

	// Return group timezone if applicable
	SoapGroupTimezone groupTimezone;

	// return the schedule list
	SoapScheduleList scheduleList;
	
	// return the detailed recipient list
	SoapDetailedRecipientList detailedRecipientList;

	/**
	 * GMTTimeZone is handed only to SoapScheduleList; the timestamp below uses the JDK's GMT zone
	 * directly. dateRange must be non-null whenever group is non-null, since its start date and
	 * range are read there.
	 */
	public FindWhoIsOnDutyReturn(Date serverTimestamp,
			SoapReturnStatus status, Group group,
			DateRange dateRange, TimeZone GMTTimeZone,
			boolean includeRecipientDetails) {
		
		//format the timestamp
		SimpleDateFormat formatter = new SimpleDateFormat(
				"dd/MM/yyyy h:mm:ss a");
		// Without this the formatter would use the JVM default zone, so the same instant would
		// print differently on servers in different zones; the pattern gives day/month/year and a
		// 12-hour clock with an AM/PM marker.
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);

		// Return the status
		this.status = status.toString();
		// With a null group only the status and timestamp are filled; groupName, externallyOwned,
		// supervisors and detailedRecipientList keep their defaults.
		if (group != null) {
			// Return the group name
			this.groupName = group.getTargetName();

			// Return if the group is owned by another system.
			this.externallyOwned = group.isExternallyOwned();

			// Return the list of team supervisor
			this.supervisors = new SoapQueryGroupsSupervisorList(group);

			// Return group timezone if applicable
			this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange
					.getStartDate());

			// Return the schedules of work for the date range
			this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);
		
			// The recipient walk and the conversions below run only on request, so callers that
			// need just schedules skip the traversal of teams, groups and devices.
			if(includeRecipientDetails){
				this.detailedRecipientList = new SoapDetailedRecipientList();
				
				Collection<Device> deviceList = new ArrayList<Device>();
				Collection<Person> userList = new ArrayList<Person>();
				Collection<Group> groupList = new ArrayList<Group>();
				Collection<Team> teamList = new ArrayList<Team>();
				Collection<DynamicTeam> dynamicTeamList = new ArrayList<DynamicTeam>();	
				Collection<SoapDetailedUser> soapDetailedUserList = new ArrayList<SoapDetailedUser>();
				Collection<SoapDetailedGroup> soapDetailedGroupList= new ArrayList<SoapDetailedGroup>();
				Collection<SoapDetailedTeam> soapDetailedTeamList= new ArrayList<SoapDetailedTeam>();
				Collection<SoapDetailedDynamicTeam> soapDetailedDynamicTeamList= new ArrayList<SoapDetailedDynamicTeam>();
		
	            Set<Person> groupReplacementList = new HashSet<Person>();
				
				// The walk starts at the group itself with the group's own id as the replacement
				// context; nested groups found on the way pass their own id further down.
				recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, group.getId(), 
	                    groupReplacementList);
				//remove the top group level 
				groupList.remove(group);
				
				//the collection of devices is already done - populate the collection of members 
				
				//users
				for(Person personElement : userList){
					// Users come only from PersonReplacement results gathered during the walk, in
					// first-found order and without duplicates.
					soapDetailedUserList.add( new SoapDetailedUser(personElement));
				}
				// Passing a zero-length array makes toArray allocate a new array of the right
				// runtime type and size, which the typed SOAP list constructor needs.
				SoapDetailedUserList u  = new SoapDetailedUserList(soapDetailedUserList.toArray(new SoapDetailedUser[0]));
				
				this.detailedRecipientList.setUsers(u);
				
				//groups
				for(Group groupElement : groupList){
					// By this point groupList holds only nested groups reached through schedules,
					// because the starting group was removed just above.
					soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
				}
				SoapDetailedGroupList g  = new SoapDetailedGroupList(soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
				
				this.detailedRecipientList.setGroups(g);
				
				//teams
				for(Team  teamElement: teamList){
					
					// Teams are converted with the requested date range, unlike users, groups and
					// dynamic teams, whose conversion takes only the model object.
					soapDetailedTeamList.add(new SoapDetailedTeam(teamElement, dateRange));
				}
				SoapDetailedTeamList t  = new SoapDetailedTeamList(soapDetailedTeamList.toArray(new SoapDetailedTeam[0]));
				
				this.detailedRecipientList.setTeams(t);
				
				//dynamic teams
				for(DynamicTeam  dynTeam: dynamicTeamList){
					
					soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
				}
				SoapDetailedDynamicTeamList d  = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList.toArray(new SoapDetailedDynamicTeam[0]));

			
				this.detailedRecipientList.setDynamicTeams(d);
				
				//devices
				//lets do this by categories
				
				Collection<SoapDetailedBlackBerryDevice> blackberryDevices= new ArrayList<SoapDetailedBlackBerryDevice>();
			    Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
			    Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
			    Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
			    Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
			    Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
			    Collection<SoapDetailedVoiceDevice> voiceDevices= new ArrayList<SoapDetailedVoiceDevice>();
			    Collection<SoapDetailedGenDevice> genericDevices= new ArrayList<SoapDetailedGenDevice>();
				
				//populate the device arrays
				for(Device device : deviceList){
					
					 // The eight checks are independent ifs, not an else chain; a device whose
					 // type equals none of the eight constants is simply left out of the device
					 // list.
					 if(device.getType().equals(DeviceType.BES))
					    	blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice)device));
					    if(device.getType().equals(DeviceType.EMAIL))
					    	emailDevices.add(new SoapDetailedEmailDevice((EmailDevice)device));
					    if(device.getType().equals(DeviceType.IM))
					    	imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice)device));
					    if(device.getType().equals(DeviceType.NUMERIC_PAGER))
					    	numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice)device));
					    if(device.getType().equals(DeviceType.TEXT_PAGER))
					    	textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice)device));
					    if(device.getType().equals(DeviceType.TEXT_PHONE))
					    	textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice)device));
					    if(device.getType().equals(DeviceType.VOICE))
					    	voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice)device));
					    if(device.getType().equals(DeviceType.GENERIC))
					    	genericDevices.add(new SoapDetailedGenDevice((GenDevice)device));
				
				}
				
				// These zero-length arrays serve only as type tokens for the toArray calls below,
				// which return new arrays sized to each collection.
				SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
				
				SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
			   
				SoapDetailedIMDevice[] i  = new SoapDetailedIMDevice[0];
			    
				SoapDetailedNumericPagerDevice[] n  = new SoapDetailedNumericPagerDevice[0];
			    
				SoapDetailedTextPagerDevice[]  te = new SoapDetailedTextPagerDevice[0];
			    
				SoapDetailedTextPhoneDevice[] p  = new SoapDetailedTextPhoneDevice[0];
			    
				SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
			    
				SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];        	

				
			    // Each of the eight device categories is passed as its own array, in this fixed
			    // argument order, even when a category is empty.
			    this.detailedRecipientList.setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b), emailDevices.toArray(e), imDevices.toArray(i), 
			    		numericDevices.toArray(n), textPagerDevices.toArray(te), textPhoneDevices.toArray(p), voiceDevices.toArray((v)), genericDevices.toArray(ge)));
				
			}
		}else{
			this.groupTimezone = null;
			this.scheduleList = null;
		}
	}
	
	/**
	 * All collections are shared across the recursion and act both as results and as duplicate
	 * checks through contains, which relies on the model classes' equals. The branches are
	 * separate ifs, so a recipient that answers true to several predicates is handled by each of
	 * them.
	 */
	private void recursiveGetRecipients(GroupableRecipient recipient,Collection<Device> deviceList, Collection<Person> userList, Collection<Group> groupList,
			Collection<Team> teamList, Collection<DynamicTeam> dynamicTeamList, DateRange dateRange, long groupId,
			 Collection<Person> groupReplacementList){
		//find replacements 
		if (recipient.isPerson()) {
            Person person = (Person) recipient;
            // Only persons returned here are added; the person passed in is listed only if it
            // appears among the replacements for this group id and range.
            List<Person> replacements = PersonReplacement.findReplacement(groupId, person, dateRange);
            for(Person replacement: replacements ){
	            // The contains check also stops the walk from revisiting the devices of a person
	            // already listed.
	            if (!userList.contains(replacement)) {
	            	userList.add(replacement);
	            	
                	// iterate over all the devices of this replacement
	                for(Device device: replacement.getOwnedDevices()){
	                	// Devices go through the same method so that the device branch applies the
	                	// schedule filter to them.
	                	this.recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
	
	                }
	            }
            }
       
        }
        
        // A device is kept only if isDeviceScheduled accepts it for the requested range; devices
        // reached as direct members of a team go through the same check.
        if (recipient.isDevice() && isDeviceScheduled(dateRange, (Device) recipient)) {
        	if(!deviceList.contains((Device)recipient))
        		deviceList.add((Device)recipient);
        }
        
        // The dynamic team is listed once, but its members are walked again on every visit; the
        // contains check only keeps the output free of duplicates.
        if (recipient.isDynamicTeam()) {
        	if(!dynamicTeamList.contains((DynamicTeam)recipient))
        		dynamicTeamList.add((DynamicTeam)recipient);
        	
        	// iterate over all the members of this dynamic team
            for(GroupableRecipient mem: ((DynamicTeam)recipient).getMembers()){
            	this.recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);

            }
		}
		
		// Teams follow the same pattern: listed once, members walked on each visit.
		if(recipient.isTeam()){
				Team team = (Team) recipient;
				if(!teamList.contains(team))
					teamList.add(team);
				// iterate over all the members of this team
	            for(GroupableRecipient mem: team.getMembers()){
	            	this.recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);

	            }
		}
		
		
        // When this is the starting group, it is added here and removed again by the constructor
        // after the walk.
        if (recipient.isGroup()) {
        	Group nestedGroup = (Group)recipient;
        	if(!groupList.contains(nestedGroup))
        		groupList.add((Group)recipient);
            // iterate over all the schedules of this group
            Set<CoverageTimeframe> schedules = nestedGroup.getSchedules();
            for(CoverageTimeframe timeframe : schedules) {
                // One-time and holiday-container schedules carry explicit start and end dates, so
                // they are tested by overlap; every other schedule is treated as recurring and
                // expanded through its repeating pattern.
                if (timeframe.isOneTimeSchedule() || timeframe.isHolidayContainerSchedule()) {
                    DateRange timeframeDateRange = new DateRangeImpl();
                    timeframeDateRange.setStartDate(timeframe.getStartDate());
                    timeframeDateRange.setEndDate(timeframe.getEndDate());
                    // The worker team counts only when the overlap has a positive duration, so a
                    // zero-length intersection does not bring its workers in.
                    if (dateRange.intersection(timeframeDateRange).getDuration() > 0) {
                    	this.recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, 
                   			 dateRange, nestedGroup.getId(), groupReplacementList);        

                    }

                } else {
                    // recurring schedules
                	//return those that are scheduled within the selected date ranges
                    RepeatingPattern pattern = (RepeatingPattern) timeframe.getRepeatingPattern();
                    // A non-empty result means the pattern has at least one occurrence inside the
                    // requested range; the occurrences themselves are not used further.
                    Collection<DateRange> ranges = pattern.getDateRanges(dateRange);
                    if (!ranges.isEmpty()) {
                           	// The nested group's id replaces the caller's, so replacements for
                           	// these workers are looked up against the group that owns the
                           	// schedule.
                           	this.recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, 
                      			 dateRange, nestedGroup.getId(), groupReplacementList);        
                    }
                }
            }
            
        }
        
        
        
	}
	
	/**
	 * Returns true when the device has no timeframe, or when its timeframe yields at least one
	 * date range between the requested start and end dates; otherwise false.
	 */
	private boolean isDeviceScheduled(DateRange dateRange, Device device) {
        DeviceTimeframe timeframe = device.getDeviceTimeframe();
        if (timeframe == null) {
            // no device timeframe means the device is always available
            return true;
        }

    
        // does this device timeframe have a scheduled timeframe that fulfils this dateRange
        if (!timeframe.getDateRanges(dateRange.getStartDate(), dateRange.getEndDate()).isEmpty()) {
        	return true;
        } 
        
        return false;
	}

	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	public SoapQueryGroupsSupervisorList getSupervisors() {
		return supervisors;
	}

	public void setSupervisors(SoapQueryGroupsSupervisorList supervisors) {
		this.supervisors = supervisors;
	}

	/**
	 * Null when the constructor received a null group.
	 */
	public SoapGroupTimezone getGroupTimezone() {
		return groupTimezone;
	}

	public void setGroupTimezone(SoapGroupTimezone groupTimezone) {
		this.groupTimezone = groupTimezone;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Null when the constructor received a null group; otherwise holds the schedules that
	 * SoapScheduleList built for the requested range.
	 */
	public SoapScheduleList getScheduleList() {
		return scheduleList;
	}

	public void setScheduleList(SoapScheduleList scheduleList) {
		this.scheduleList = scheduleList;
	}


	/**
	 * Null when the constructor received a null group.
	 */
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String name) {
		this.groupName = name;
	}

	/**
	 * Non-null only when the constructor had a non-null group and includeRecipientDetails was
	 * true.
	 */
	public SoapDetailedRecipientList getDetailedRecipientList() {
		return detailedRecipientList;
	}

	public void setDetailedRecipientList(
			SoapDetailedRecipientList detailedRecipientList) {
		this.detailedRecipientList = detailedRecipientList;
	}

	
	
	
}
