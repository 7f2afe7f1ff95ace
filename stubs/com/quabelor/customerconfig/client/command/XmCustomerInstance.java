package com.quabelor.customerconfig.client.command;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the customer-config client's view of the instance a customer is mapped to: the
 * instance name and its attributes.
 */
public class XmCustomerInstance {

    private final String instance;
    private final Map<String, String> attributes;

    public XmCustomerInstance(String instance, Map<String, String> attributes) {
        this.instance = instance;
        this.attributes = new HashMap<String, String>(attributes);
    }

    public String getInstance() {
        return instance;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
