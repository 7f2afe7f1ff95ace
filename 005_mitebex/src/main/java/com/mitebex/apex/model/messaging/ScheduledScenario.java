package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Pairs a Scenario with the DateRule that decides when it launches.
 */
public class ScheduledScenario extends TelviRoModelObject {
	
	private Scenario scenario;
	private DateRule schedule;
	
	
	/**
	 * Compares {@link ScheduledScenario}s the default way, that is by schedule description alphabetically
	 * ascending.
	 */
	public static class DefaultScheduledScenarioComparator implements Comparator<ScheduledScenario> {
		static LogProxy proxy = new LogProxy(DefaultScheduledScenarioComparator.class);
		public int compare(ScheduledScenario schedule1, ScheduledScenario schedule2) {
			// A null on either side throws a ClassCastException. Both schedules and their
			// descriptions must be set.
			if (schedule1 != null && schedule2 != null) {
				return schedule1.getSchedule().getDescription().compareToIgnoreCase(
						schedule2.getSchedule().getDescription());
			} else {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCH_NULL_COMPARE, new Object[0]));
			}
		} // compare
	} // DefaultScheduledScenarioComparator

	
	/**
	 * Compares {@link ScheduledScenario}s using the scenario's name ascending.
	 */
	public static class ScenarioNameComparator implements Comparator<ScheduledScenario> {
		static LogProxy proxy = new LogProxy(DefaultScheduledScenarioComparator.class);

		public int compare(ScheduledScenario schedule1, ScheduledScenario schedule2) {
			// Both entries need a scenario with a name; names are compared ignoring case.
			if (schedule1 != null && schedule2 != null) {
				return schedule1.getScenario().getName().compareToIgnoreCase(
						schedule2.getScenario().getName());
			} else {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCH_NULL_COMPARE, new Object[0]));
			}
		} // compare
	} // ScenarioNameComparator

	
	public ScheduledScenario() {
	}
	
	public ScheduledScenario(Scenario ascenario, DateRule aschedule) {
		this.setScenario(ascenario);
		this.setSchedule(aschedule);
	}
	/**
	 * Calculates next launch date based on current schedule.
	 * 
	 * @return next calculated launch date
	 */
	public Date nextLaunchDate() {
		// Uses the current system time, so repeated calls can return different dates.
		Date now = new Date();
		return nextLaunchDate(now);
	} // nextLaunchDate

	/**
	 * Calculates next launch date based on current schedule.
	 *
	 * @param afterDate
	 *            - An occurrence later than this date will be returned.
	 * @return next calculated launch date.  If no date was found, null will be returned.
	 */
	public Date nextLaunchDate(final Date afterDate) {
		final DateRule schedule = this.getSchedule();
		// The schedule must be set, because the no-arg constructor leaves it null. Only the start
		// of the next occurrence is returned.
		final DateRange nextInstance = schedule.getNextOccurrence(afterDate);

		if (nextInstance != null) {
			return nextInstance.getStartDate();
		}

		return null;
	} // nextLaunchDate

	/**
	 * The scenario to be launched.
	 * 
	 * @return the scenario
	 */
	public Scenario getScenario() {
		return scenario;
	}
	/**
	 * Sets the scenario to be launched.
	 */
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	public DateRule getSchedule() {
		return schedule;
	}
	
	public void setSchedule(DateRule schedule) {
		this.schedule = schedule;
	}
	
	@Override
	public List<Object> registerMyEquates() {
		// Both the scenario and the schedule are registered here.
		return createEquatesList(new Object[] { this.getScenario(), getSchedule() });
	}

	/**
	 * Returns the default comparator of this class.
	 */
	public static Comparator<ScheduledScenario>  getDefaultComparator() {
		return new DefaultScheduledScenarioComparator();
	}

	/**
	 * Returns the scenario name comparator of this class.
	 */
	public static Comparator<ScheduledScenario>  getScenarioNameComparator() {
		return new ScenarioNameComparator();
	}

} // ScheduledScenario
