package com.quabelor.customerconfig.client.domain.customer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the customer-config client's summary of a customer: its id and host names.
 */
public class CustomerSummary {

    private final String customerId;
    private final List<String> hostnames;

    public CustomerSummary(String customerId, Collection<String> hostnames) {
        this.customerId = customerId;
        this.hostnames = new ArrayList<String>(hostnames);
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<String> getHostnames() {
        return hostnames;
    }
}
