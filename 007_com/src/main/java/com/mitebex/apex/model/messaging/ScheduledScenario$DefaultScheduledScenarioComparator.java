package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * default ordering for ScheduledScenario
 *
 */
public class ScheduledScenario$DefaultScheduledScenarioComparator
    implements
    Comparator<ScheduledScenario> {

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScheduledScenario o1, ScheduledScenario o2) {
    // Both schedules and their descriptions must be non-null. Descriptions equal apart from case
    // compare as equal.
    if (o1 != null && o2 != null) {
      return o1
          .getSchedule()
          .getDescription()
          .compareToIgnoreCase(o2.getSchedule().getDescription());
    }

    // A null argument throws ClassCastException instead of being ordered.
    throw new ClassCastException(proxy
        .logString(LogMessages.INVALID_SCH_NULL_COMPARE));
  }

  /**
   * For logging
   */
  static LogProxy proxy = new LogProxy(
      ScheduledScenario$DefaultScheduledScenarioComparator.class);
}
