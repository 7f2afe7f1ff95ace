/*
 * Pairs a scenario with a date rule and works out its next launch time from that rule.
 * nextLaunchDate asks the rule for its next occurrence from a given date and returns that range's
 * start, or null when the rule gives none. Two nested comparators order scheduled scenarios by
 * schedule description or by scenario name, both ignoring case and both throwing on null
 * arguments.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

/**
 * A scenario launched according to a date rule schedule.
 */
public class ScheduledScenario extends TelviRoModelObject {

  /**
   * Leaves the scenario and schedule null; a schedule must be set before nextLaunchDate is called.
   */
  public ScheduledScenario() {
  }

  public ScheduledScenario(Scenario s, DateRule r) {
    setScenario(s);
    setSchedule(r);
  }

  /**
   * Uses the current time as the reference date.
   */
  public Date nextLaunchDate() {
    return nextLaunchDate(new Date());
  }

  /**
   * Returns the start of the range the rule reports next; when the rule has no further occurrence,
   * the result is null rather than an exception.
   */
  public Date nextLaunchDate(Date nextDate) {
    DateRange d = getSchedule().getNextOccurrence(nextDate);
    if (d != null) {
      return d.getStartDate();
    }

    return null;
  }

  private Scenario scenario;

  /**
   * @return the scenario
   */
  public Scenario getScenario() {
    return scenario;
  }

  /**
   * @param scenario the scenario to set
   */
  public void setScenario(Scenario scenario) {
    this.scenario = scenario;
  }

  /**
   * @return the schedule
   */
  public DateRule getSchedule() {
    return schedule;
  }

  /**
   * @param schedule the schedule to set
   */
  public void setSchedule(DateRule schedule) {
    this.schedule = schedule;
  }

  private DateRule schedule;

  /**
   * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
   */
  public List<Object> registerMyEquates() {
    // The scenario and schedule together are the equates values.
    return createEquatesList(new Object[] {
        getScenario(),
        getSchedule(),
    });
  }

  /**
   * default ordering for ScheduledScenario, by schedule description
   * 
   * @return the default comparator
   */
  public static Comparator<ScheduledScenario> getDefaultComparator() {
    return new DefaultScheduledScenarioComparator();
  }

  public static Comparator<ScheduledScenario> getScenarioNameComparator() {
    return new ScenarioNameComparator();
  }

/**
 * default ordering for ScheduledScenario
 *
 */
public static class DefaultScheduledScenarioComparator
    implements
    Comparator<ScheduledScenario> {

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScheduledScenario o1, ScheduledScenario o2) {
    // Compares schedule descriptions ignoring case; both schedules and their descriptions must be
    // non-null.
    if (o1 != null && o2 != null) {
      return o1
          .getSchedule()
          .getDescription()
          .compareToIgnoreCase(o2.getSchedule().getDescription());
    }

    // Reached only when an argument is null, and it throws ClassCastException rather than
    // NullPointerException.
    throw new ClassCastException(proxy
        .logString(LogMessages.INVALID_SCH_NULL_COMPARE));
  }

  /**
   * For logging
   */
  static LogProxy proxy = new LogProxy(
      DefaultScheduledScenarioComparator.class);
}

public static class ScenarioNameComparator implements Comparator<ScheduledScenario> {

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScheduledScenario o1, ScheduledScenario o2) {
    // Follows the same pattern as the default comparator but keys on scenario name, so "daily" and
    // "Daily" compare as 0.
    if (o1 != null && o2 != null) {
      return o1
          .getScenario()
          .getName()
          .compareToIgnoreCase(o2.getScenario().getName());
    }

    throw new ClassCastException(proxy
        .logString(LogMessages.INVALID_SCH_NULL_COMPARE));
  }

  /**
   * For logging
   */
  static LogProxy proxy = new LogProxy(
      DefaultScheduledScenarioComparator.class);

}
}
