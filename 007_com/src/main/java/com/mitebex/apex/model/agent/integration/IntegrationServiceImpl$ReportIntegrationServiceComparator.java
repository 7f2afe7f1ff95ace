package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class IntegrationServiceImpl$ReportIntegrationServiceComparator implements Comparator<IntegrationService>
{
    static LogProxy proxy = new LogProxy(IntegrationServiceImpl$ReportIntegrationServiceComparator.class);

    /**
     * Compares first by event domain name.  Then compares by service name if
     * both services are in the same event domain.
     */
    public int compare(IntegrationService one, IntegrationService two)
    {

        if (one == null || two == null)
        {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
        }

        if (one.getEventDomain().getName().equalsIgnoreCase(two.getEventDomain().getName()))
        {
            //Compare service name
            return one.getName().compareToIgnoreCase(two.getName());
        }
        return one.getEventDomain().getName().compareToIgnoreCase(two.getEventDomain().getName());
    }


}
