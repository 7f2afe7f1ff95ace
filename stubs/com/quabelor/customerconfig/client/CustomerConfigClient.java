package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.command.XmCustomerInstance;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the read client of the customer-config service, an outside service whose client
 * library is not available. It keeps the customers' configuration in this JVM: their inventory
 * (region, environment type, instance, data centre, host name prefix), their configuration values
 * and their host names. All clients share one store.
 */
public class CustomerConfigClient {

    /**
     * One customer's entries.
     */
    static final class Customer {
        final Map<String, String> inventory = new LinkedHashMap<String, String>();
        final Map<String, String> configs = new LinkedHashMap<String, String>();
        final Set<String> hostnames = new LinkedHashSet<String>();
    }

    static final String INSTANCE = "instance";

    static final Map<String, Customer> CUSTOMERS = new ConcurrentHashMap<String, Customer>();

    /**
     * The configuration values of the customer.
     */
    public Map<String, String> getEffectiveCustomerConfigs(String customerId)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            return new HashMap<String, String>(customer.configs);
        }
    }

    public Optional<String> getEffectiveCustomerConfigValue(String customerId, String key)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            return Optional.ofNullable(customer.configs.get(key));
        }
    }

    /**
     * The instance the customer is mapped to, if any; the environment type is not used.
     */
    public Optional<XmCustomerInstance> getCustomerInstance(String envType, String customerId) throws OtherCustomerConfigException {
        Customer customer = CUSTOMERS.get(customerId);
        if (customer == null) {
            return Optional.empty();
        }
        synchronized (customer) {
            String instance = customer.inventory.get(INSTANCE);
            return instance == null ? Optional.<XmCustomerInstance>empty() : Optional.of(new XmCustomerInstance(instance, customer.inventory));
        }
    }

    public List<CustomerSummary> getCustomerSummaries() throws OtherCustomerConfigException {
        List<CustomerSummary> summaries = new ArrayList<CustomerSummary>();
        for (Map.Entry<String, Customer> e : CUSTOMERS.entrySet()) {
            synchronized (e.getValue()) {
                summaries.add(new CustomerSummary(e.getKey(), e.getValue().hostnames));
            }
        }
        return summaries;
    }

    static Customer customer(String customerId) throws NotFoundCustomerConfigException {
        Customer customer = customerId == null ? null : CUSTOMERS.get(customerId);
        if (customer == null) {
            throw new NotFoundCustomerConfigException("Customer not found: " + customerId);
        }
        return customer;
    }
}
