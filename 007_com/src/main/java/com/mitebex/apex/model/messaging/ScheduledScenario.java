package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A scenario launched according to a date rule schedule.
 */
public class ScheduledScenario extends TelviRoModelObject {

  /**
   * Scenario and schedule start null, and nextLaunchDate needs a schedule.
   */
  public ScheduledScenario() {
  }

  public ScheduledScenario(Scenario s, DateRule r) {
    setScenario(s);
    setSchedule(r);
  }

  public Date nextLaunchDate() {
    // Measures from the current time.
    return nextLaunchDate(new Date());
  }

  public Date nextLaunchDate(Date nextDate) {
    // Takes the start of the next occurrence the schedule reports from the given date, and returns
    // null when there is none.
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
    // Identity is the pair of scenario and schedule.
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
    // Returns a new comparator on each call. It orders by schedule description, ignoring case.
    return new ScheduledScenario$DefaultScheduledScenarioComparator();
  }

  public static Comparator<ScheduledScenario> getScenarioNameComparator() {
    // Orders by scenario name, ignoring case.
    return new ScheduledScenario$ScenarioNameComparator();
  }
}
