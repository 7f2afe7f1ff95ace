/*
 * Converts a Team into string form fields for an edit form and converts them back. The rotation
 * start is held as a yyyy/MM/dd date and an HH:mm time in the bean's time zone. The Team-taking
 * constructors call setTeam, which always reruns setInternalState, and setInternalState reads the
 * bean's time zone, so the zone must be set first. getModifiedTeam parses the strings through
 * buildDate, writes them onto the same Team, and records in intervalChanged whether units, value
 * or start moved. All formatting shares one static SimpleDateFormat and synchronizes on it,
 * because that class is not thread-safe.
 */
package com.mitebex.apex.web.view.beans;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.TimeUnit;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Objects;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

// Holder for the team data to be updated.
public class TeamView {
	
	/**
	 * Shared by all instances. Each use sets its own pattern and zone inside a synchronized block,
	 * since an earlier caller may have left different ones.
	 */
	protected static final SimpleDateFormat formatter = new SimpleDateFormat();

		
	private Team team;
	private String subTargetName;
	private String description;
	/**
	 * Together with the interval value 1 and the BASIC type below, these are the defaults for a
	 * new team.
	 */
	private String rotationIntervalUnits = TimeUnit.DAYS.toString();
	private String rotationStart;
	private String rotationStartTime;
	private Integer rotationIntervalValue = 1;
	private String type = TeamType.BASIC.toString();
	private boolean visible = true;
	private TimeZone timeZone;
	/**
	 * Only getModifiedTeam or the setter changes this. Once it is true, it stays true for later
	 * calls on the same bean.
	 */
	private boolean intervalChanged = false;

	
	public TeamView(TimeZone timeZone){
		synchronized (formatter) {
			formatter.applyPattern("yyyy/MM/dd");
			formatter.setTimeZone(timeZone);	
			this.setTimeZone(timeZone);
			// Defaults the rotation start to today's date as seen in the given zone, with the time
			// set to midnight just below.
			this.setRotationStart(formatter.format(Calendar.getInstance().getTime()));
		}
		this.setRotationStartTime("00:00");
	}
	
	public TeamView(TimeZone timeZone, String groupTargetName) {
		this(timeZone);
		TeamImpl teamImpl = new TeamImpl();
		teamImpl.setTargetName(groupTargetName);
		// The placeholder team gets id 0 and the group's target name, and setTeam then fills the
		// form from it.
		teamImpl.setId(new Long(0));
		this.setTeam(teamImpl);
	}
	
	public TeamView(Team team) {
		
		synchronized (formatter) {
			formatter.setTimeZone(team.getOwner().getTimezone().getTimeZone());
		}
		// The zone comes from the team owner's timezone setting. It is stored before setTeam
		// because setInternalState reads it.
		this.setTimeZone(team.getOwner().getTimezone().getTimeZone());
		this.setTeam(team);
	}
	
	public void setInternalState() {
		
		Team team = this.getTeam();
		
		this.setSubTargetName(team.getSubTargetName());
		this.setDescription(team.getDescription());
		
		synchronized (formatter) {
			formatter.setTimeZone(this.getTimeZone());
			// Rotating teams show their stored start. Other teams show today's date and 00:00 as
			// starting values.
			if (team.isRotation()) {
				this.setRotationIntervalUnits(team.getRotationIntervalUnits().toString());
				this.setRotationIntervalValue(team.getRotationIntervalValue());
				formatter.applyPattern("yyyy/MM/dd");
				this.setRotationStart(formatter.format(team.getRotationStart().getTime()));
				// The same instant is formatted twice with different patterns to split it into a
				// date field and a time field, such as 08:30.
				formatter.applyPattern("HH:mm");
				this.setRotationStartTime(formatter.format(team.getRotationStart().getTime()));
			} else {
				formatter.applyPattern("yyyy/MM/dd");
				this.setRotationStart(formatter.format(Calendar.getInstance().getTime()));
				this.setRotationStartTime("00:00");
			}
		}
		this.setType(team.getType().toString());
		this.setVisible(team.isVisible());
		
	}
	
	public Team getModifiedTeam() {
		
		Team team = this.getTeam();
		
		team.setSubTargetName(this.getSubTargetName());
		team.setDescription(this.getDescription());
		// The type string must match a TeamType constant name; otherwise valueOf throws
		// IllegalArgumentException.
		team.setType(TeamType.valueOf(this.getType()));
		team.setVisible(this.isVisible());
		
		if(team.isRotation()) {
			Calendar cal = this.buildDate(this.getRotationStart());
			// Expects HH:mm. For 08:30, the parts 08 and 30 set hour 8 and minute 30 on the parsed
			// day in the bean's zone.
			String[] time = this.getRotationStartTime().split(":");
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
			cal.set(Calendar.MINUTE, Integer.valueOf(time[1]));
			
			//See if the interval has changed
			if (team.getRotationIntervalUnits() != TimeUnit.valueOf(this.getRotationIntervalUnits()) ||
				!Objects.equals(team.getRotationIntervalValue(), this.getRotationIntervalValue()) || 
				team.getRotationStart() == null || team.getRotationStart().getTime() != cal.getTimeInMillis()
				){
				
				// Any of these marks the interval as changed: a new unit, a new value, no stored
				// start, or a start instant that differs in milliseconds. The flag is passed to
				// updateNextRotation below.
				this.setIntervalChanged(true);
			}

			team.setRotationIntervalUnits(TimeUnit.valueOf(this.getRotationIntervalUnits()));
			team.setRotationIntervalValue(this.getRotationIntervalValue());
			team.setRotationStart(cal.getTime());
			// Runs only after the new units, value and start are stored on the team.
			team.updateNextRotation(this.isIntervalChanged());
			team.sanitizeInRotationList();
			

		} else {
			// NOTE: Loses data.
			team.setRotationIntervalUnits(null);
			team.setRotationIntervalValue(null);
			team.setRotationStart(null);
			team.setNextRotation(null);
			team.setLastRotated(null);
			team.setInRotationList(new ArrayList<>());
		}
		
		return team;
	}
	
	private Calendar buildDate(String dateString) {
		
		// Expects a yyyy/MM/dd date. The calendar returned is a copy of the formatter's own, and
		// getModifiedTeam then sets hour and minute on it.
		synchronized (formatter) {
			formatter.applyPattern("yyyy/MM/dd");
			formatter.setTimeZone(this.getTimeZone());
			// parse with a ParsePosition returns null instead of throwing, so a bad string is
			// turned into an IllegalArgumentException that includes the text.
			if (formatter.parse(dateString, new ParsePosition(0)) == null) {
				throw new IllegalArgumentException("Rotation start must be yyyy/MM/dd: " + dateString);
			}
			
			return (Calendar) formatter.getCalendar().clone();
		}
			
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getRotationIntervalUnits() {
		return rotationIntervalUnits;
	}

	/**
	 * Expects the name of a TimeUnit.
	 * @param rotationIntervalUnits
	 */
	public void setRotationIntervalUnits(String rotationIntervalUnits) {
		this.rotationIntervalUnits = rotationIntervalUnits;
	}

	public Integer getRotationIntervalValue() {
		return rotationIntervalValue;
	}

	public void setRotationIntervalValue(Integer rotationIntervalValue) {
		this.rotationIntervalValue = rotationIntervalValue;
	}

	public String getRotationStart() {
		return rotationStart;
	}

	public void setRotationStart(String rotationStart) {
		this.rotationStart = rotationStart;
	}

	public String getSubTargetName() {
		return subTargetName;
	}

	public void setSubTargetName(String subTargetName) {
		this.subTargetName = subTargetName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
		this.setInternalState();
	}
	
	public Collection<TimeUnit> getTimeUnits() {
		return TimeUnit.getRotationIntervalUnits();
	}
	
	public Collection<TeamType> getTeamTypes() {
		return TeamType.TEAM_TYPES;
	}

	public String getRotationStartTime() {
		return rotationStartTime;
	}

	public void setRotationStartTime(String rotationStartTime) {
		this.rotationStartTime = rotationStartTime;
	}
		
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public String timeZoneToXML() {
		 
		// Wraps the zone's ID in an i18n-namespaced text element and returns it serialized as an
		// XML string.
		String timeZone = this.getTimeZone().getID();
		 
		// create the i18n text element
		Element textElement = new Element("text");
		textElement.setText(timeZone);
		
		textElement.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
		
		// create the document with the text element as root
		Document document = new Document();
		document.setRootElement(textElement);
		 
		// serialize the DOM structure
		return JDOMUtility.getXMLOutputter(false).outputString(document);
	}

	public boolean isIntervalChanged() {
		return intervalChanged;
	}

	public void setIntervalChanged(boolean intervalChanged) {
		this.intervalChanged = intervalChanged;
	}
	
}
