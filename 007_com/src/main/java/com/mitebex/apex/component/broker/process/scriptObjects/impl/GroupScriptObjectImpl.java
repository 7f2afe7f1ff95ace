/*
 * Exposes one notification group to the script interpreter: load restores only the group id, and
 * hydrate then fetches the Group through the GroupService, after which scripts can read its
 * recipient category, company, locale-formatted times and two flattened lists of member target
 * names. populateVariables seeds the script variables from a Group, and only once. getMembers
 * walks owned teams recursively by recipient category. getOnCallMembers instead walks only the
 * schedules in effect now and replaces each person with their actual recipients. Both walks visit
 * teams in sub-target-name order and append names without removing duplicates.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.GroupScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable( "groupScriptObject" )
public class GroupScriptObjectImpl extends TelviRoScriptObjectImpl implements GroupScriptObject
{	
	private long groupId;
	/**
	 * Transient, like groupService, so save serializes only groupId; it stays null after load
	 * until hydrate or setGroup runs, and getMembers, getOnCallMembers and getCompany all
	 * dereference it.
	 */
	private transient Group group;

	private transient GroupService groupService;

	public static final String OBJECT_NAME = "group";
	public GroupScriptObjectImpl()
	{
		super();
		this.setName( OBJECT_NAME );
	}

	public static final String RESERVED_VARIABLE_ID 		    = "";	
	public static final String RESERVED_VARIABLE_TARGETNAME    = "targetName";
	public static final String RESERVED_VARIABLE_NAME 		    = "name";	
	public static final String RESERVED_VARIABLE_DESCRIPTION   = "description";	
	public static final String RESERVED_VARIABLE_TIME_ZONE		= "timeZone";
	

	@InterpreterAccessable
	public String getRecipientCategory() 
	{
		return RecipientCategory.GROUP.getName();
	}

	public void populateVariables( Group grp )
	{
		ensureValid();
		// Variables may be set only once; any variable already in the container causes a throw
		// before anything is added.
		if ( getVariableContainer().size() > 0 )
			throw new TelviRoInvalidStateException( logString(LogMessages.DUPLICATE_SET_VARIABLE ) );

		addScriptVariable( RESERVED_VARIABLE_ID, Long.toString( grp.getId() ), false );

		addScriptVariable( RESERVED_VARIABLE_TARGETNAME, grp.getNotificationTargetName(), false );
		addScriptVariable( RESERVED_VARIABLE_NAME, grp.getDisplayName(), false );
		addScriptVariable( RESERVED_VARIABLE_DESCRIPTION, grp.getDescription(), false  );	
		// The zone is stored as its ID string, the same zone formatDateTime applies when
		// formatting.
		addScriptVariable( RESERVED_VARIABLE_TIME_ZONE, grp.getTimezone().getTimeZone().getID(), false);
	}
	
	public long getRecipientId()
	{
		return getGroupId();
	}
	
	public long getGroupId()
	{
		return groupId;
	}

	public void setGroupId( long groupId )
	{
		this.groupId = groupId;
	}
	
	public List<Object> registerRequired()
	{
		return createRequiredList( getGroupId() );
	}
	
	public synchronized String save()
	{
		return getXStream().toXML( this );
	}

	public synchronized void load( String configuration )
	{
		// Only groupId is copied from the deserialized instance, so hydrate must follow before
		// anything that needs the Group.
		GroupScriptObjectImpl scriptObject =
			(GroupScriptObjectImpl)getXStream().fromXML( configuration );
		
		this.setGroupId( scriptObject.getGroupId() );
	}
	
	public void hydrate( List<Object> requiredObjects )
	{
		// The first required object must be the hydration controller; an empty list throws, and
		// any other type in that slot fails the cast.
		if ( requiredObjects.size() <= 0 )
			throw new TelviRoInvalidStateException( logString(LogMessages.INVALID_HYDRATION ) );
	
		ensureValidParameter( (TelviRoHydrationController)requiredObjects.get( 0 ) );	
		super.hydrate( requiredObjects );
		
		// The Group is fetched by id through the group service after the base hydration has run.
		this.setGroup( getGroupService().getCoverage( this.getGroupId() ) );
	}
	
	@InterpreterAccessable
	public String formatDateTimeLocale( String format )
	{
		// Parses the input as a FULL date-time in the default locale and zone. If parsing fails,
		// the exception is ignored and the input is returned unchanged; otherwise the date is
		// reformatted in the group's zone.
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );
		Date date = null;
		String result = format;
		
		try
		{
			 date = df.parse( format );
		}
		catch( ParseException pe ) { }
			
		if ( date != null )
			result = formatDateTime( date );

		return result;
	}
	
	@InterpreterAccessable
	public String formatDateTimeLocale( long time )
	{
		return formatDateTime( new Date( time ) );
	}

	private String formatDateTime( Date date )
	{
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );

		// The zone is read through the service on every call rather than from the cached group, so
		// only groupId and groupService need to be set.
		df.setTimeZone( getGroupService().getCoverage( getGroupId() ).getTimezone().getTimeZone() );
		
		return df.format( date );
	}

	@InterpreterAccessable
	public List<String> getMembers()
	{
		List<String> members = new ArrayList<String>();
		
		extractGroupRecipient( members, getGroup() );	
		
		return members;
	}
	
	@InterpreterAccessable
	public List<String> getOnCallMembers()
	{
		List<String> members = new ArrayList<String>();
		
		extractOnCallGroupRecipient( members, getGroup(), new Date() );	

		return members;
	}
					
	/**
	 * Only a notifiable group contributes; each schedule covering the date adds its worker team,
	 * and timeframes without a worker team are skipped.
	 */
	private void extractOnCallGroupRecipient( List<String> queryList, Group group, Date date )
	{
		if ( group.isNotifiable() )
		{			
			// get the effective list of teams
			List<TeamElement> teams = new ArrayList<TeamElement>();
	
			for ( CoverageTimeframe coverage : group.getSchedules() )
			{
				if ( coverage.inSchedule( date ) )
				{
					Team team = coverage.getWorkerTeam();
					
					if ( team != null )
						teams.add( new TeamElement( team ) );
				}
			}
		
			Collections.sort( teams );

			for ( TeamElement te : teams )
				extractOnCallTeamRecipient( queryList, te.team, date );
		}
	}
	
	/**
	 * Both team kinds delegate to extractOnCallMembers, which recurses back into these methods for
	 * nested teams and groups.
	 */
	private void extractOnCallDynamicTeamRecipient( List<String> queryList, DynamicTeam team, Date date )
	{
		extractOnCallMembers( team.getNotifiableMembers( -1, -1 ), queryList, date );
	}
	
	private void extractOnCallTeamRecipient( List<String> queryList, Team team, Date date )
	{
		extractOnCallMembers( team.getNotifiableMembers( -1, -1 ), queryList, date );
	}
	
	private void extractOnCallPersonRecipient( List<String> queryList, Person person, Date date )
	{
		Set<Person> effectivePersons = new HashSet<Person>();
		Set<Person> persons = new HashSet<Person>();
		effectivePersons = person.getActualRecipients( date, persons );

		// When the person resolves to no actual recipients for the date, the person's own target
		// name is used instead.
		if ( effectivePersons.size() > 0 )
		{
			// use every actual recipient found for this person
			for ( Person p : effectivePersons )
				queryList.add( p.getTargetName() );
		}
		else
			queryList.add( person.getTargetName() );
	}	

	private void extractOnCallMembers( List<GroupableRecipient> members, List<String> queryList, Date date )
	{		
		for ( GroupableRecipient recipient : members )
		{
			// Non-notifiable members are skipped. Types other than the five tested are dropped
			// without a warning, unlike in extractOneMember.
			if ( ! recipient.isNotifiable() )
				continue;
			
			if ( recipient instanceof Team )
				extractOnCallTeamRecipient( queryList, (Team)recipient, date );

			else if ( recipient instanceof Group )
				extractOnCallGroupRecipient( queryList, (Group)recipient, date );

			else if ( recipient instanceof DynamicTeam )
				extractOnCallDynamicTeamRecipient( queryList, (DynamicTeam)recipient, date );

			else if ( recipient instanceof Device )
				extractOnCallPersonRecipient( queryList, ((Device)recipient).getOwner(), date );

			else if ( recipient instanceof Person )
				extractOnCallPersonRecipient( queryList, (Person)recipient, date );
		}
	}
	
	private void extractGroupRecipient( List<String> queryList, Group group )
	{
		// get the effective list of teams
		Set<Team> ownedTeams = group.getOwnedTeams();
		
		// A group whose owned teams are null contributes nothing; unlike the on-call walk,
		// notifiability and schedules are not checked here.
		if ( ownedTeams != null )
		{
			List<TeamElement> teams = new ArrayList<TeamElement>( ownedTeams.size() );
			
			for ( Team team : ownedTeams )
				teams.add( new TeamElement( team ) );
		
			Collections.sort( teams );
	
			for ( TeamElement te : teams )
				extractTeamRecipient( queryList, te.team );
		}
	}
	
	private void extractTeamRecipient( List<String> queryList, Team team )
	{
		for ( GroupableRecipient recipient : team.getMembers() )
			extractOneMember( queryList, recipient );
	}
	
	private void extractDynamicTeamRecipient( List<String> queryList, DynamicTeam team )
	{
		for ( GroupableRecipient recipient : team.getMembers() )
			extractOneMember( queryList, recipient );
	}

	
	private void extractDeviceRecipient( List<String> queryList, Device device )
	{
		Person owner = device.getOwner();
		
		// A device without an owner adds no name.
		if ( owner != null )
			queryList.add( owner.getTargetName() );
	}
	
	private void extractPersonRecipient( List<String> queryList, Person person )
	{
		queryList.add( person.getTargetName() );
	}
	
	private void extractOneMember( List<String> queryList, GroupableRecipient member )
	{
		// Dispatch is by category followed by a cast; an unmatched category is only logged and
		// adds nothing.
		if ( member.getCategory() == RecipientCategory.DEVICE )
			extractDeviceRecipient( queryList, (Device)member );
	
		else if ( member.getCategory() == RecipientCategory.DYNAMIC_TEAM )
			extractDynamicTeamRecipient( queryList, (DynamicTeam)member );
		
		else if ( member.getCategory() == RecipientCategory.GROUP )
			extractGroupRecipient( queryList, (Group)member );
		
		else if ( member.getCategory() == RecipientCategory.PERSON )
			extractPersonRecipient( queryList, (Person)member );
		
		else if ( member.getCategory() == RecipientCategory.TEAM )
			extractTeamRecipient( queryList, (Team)member );

		else
			logWarn( LogMessages.UNKNOWN_RECIPIENT_TYPE, member.getCategory() );
	}
	
	public GroupService getGroupService()
	{
		return groupService;
	}
	
	public void setGroupService( GroupService service )
	{
		this.groupService = service;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@InterpreterAccessable
	public CompanyScriptObject getCompany()
	{
		Organization organization = getGroup().getOrganization();

		// Builds the company object from the group's organization, passing this object's node
		// component context to the factory.
		return getTelviRoScriptObjectFactory().createCompanyScriptObject( getNodeComponentContext(), organization );
	}

	// this class is only used for a sort
	private static class TeamElement implements Comparable<TeamElement>
	{
		private Team team;
		
		public TeamElement( Team teamx )
		{
			team = teamx;
		}

		/**
		 * Orders by sub target name with null teams last. For example, sub names "b" and "a"
		 * compare positive, so "a" sorts first; a non-null team compared with a null one keeps the
		 * initial -1 and sorts ahead of it.
		 */
		public int compareTo( TeamElement teamElement )
		{
			int result = -1;
			
			if ( ( team != null ) && ( teamElement.team != null ) )
				result = team.getSubTargetName().compareTo(  teamElement.team.getSubTargetName() );

			if ( ( team == null ) && ( teamElement.team != null ) )
				result = 1;

			if ( ( team == null ) && ( teamElement.team == null ) )
				result = 0;

			return result;
		}
	}
}
//EOF
