/*
 * Orders integration services alphabetically by name, ignoring case, and throws when either
 * argument is null.
 */
package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Country$DefaultCountryComparator;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * An comparator used to sort {@link IntegrationService}s by name.
 */
public class IntegrationServiceImpl$DefaultIntegrationServiceComparator
  implements Comparator<IntegrationService> {

  public IntegrationServiceImpl$DefaultIntegrationServiceComparator() {
  }

  public int compare(IntegrationService svc1, IntegrationService svc2) {
    if (svc1 != null && svc2 != null) {
      // For example, "alpha" against "Beta" gives a negative result, so alpha sorts first; a null
      // name still throws NullPointerException.
      return svc1.getName().compareToIgnoreCase(svc2.getName());
    } else {
      // Sorting any collection that holds a null service ends here.
      throw new ClassCastException(
        proxy.logString(LogMessages.INVALID_COMPARE));
    }
  }

  /**
   * Shared by all instances; builds the exception message.
   */
  static LogProxy
    proxy = new LogProxy(Country$DefaultCountryComparator.class);
}
