package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class ScenarioRecipientImpl$DefaultScenarioRecipientComparator
    implements
    Comparator<ScenarioRecipient> {
    /**
   * Orders scenario recipients by recipient display name, ignoring case.
   * 
   * @throws ClassCastException if either argument is null
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScenarioRecipient o1, ScenarioRecipient o2) {
    // Null arguments throw ClassCastException rather than being sorted first or last.
    if (o1 != null && o2 != null) {
      // Both recipients and their display names must be non-null. Case is ignored, so "Ops" and
      // "ops" compare as equal.
      return o1
          .getRecipient()
          .getDisplayName()
          .compareToIgnoreCase(o2.getRecipient().getDisplayName());
    } else {
      throw new ClassCastException(new LogProxy(
          ScenarioRecipientImpl$DefaultScenarioRecipientComparator.class).logString(
          LogMessages.INVALID_PER_NULL_COMPARE));
    }
  }

}
