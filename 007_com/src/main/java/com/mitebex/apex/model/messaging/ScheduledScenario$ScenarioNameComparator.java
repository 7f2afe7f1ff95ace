package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class ScheduledScenario$ScenarioNameComparator implements Comparator<ScheduledScenario> {

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScheduledScenario o1, ScheduledScenario o2) {
    if (o1 != null && o2 != null) {
      // Both scenarios and their names must be non-null. Names equal apart from case compare as
      // equal.
      return o1
          .getScenario()
          .getName()
          .compareToIgnoreCase(o2.getScenario().getName());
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
