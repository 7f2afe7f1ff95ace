/*
 * Every write goes to the static map inherited from CustomerConfigClient, so a change is seen at
 * once by every client in this JVM and is lost when the JVM ends. No call reaches a remote
 * service, and none of these methods throws OtherCustomerConfigException, though each declares it.
 */
package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the write client of the customer-config service (see CustomerConfigClient): it
 * changes the shared in-JVM store.
 */
public class WriteableCustomerConfigClient extends CustomerConfigClient {

    private static final String REGION = "region";
    private static final String ENV_TYPE = "envType";
    private static final String DATA_CENTER = "dataCenter";
    private static final String HOSTNAME_PREFIX = "hostnamePrefix";
    private static final String ENV_NAME = "envName";

    public void createInventory(String customerId, String region, String envType, String hostnamePrefix, String envName)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {
        Customer customer = new Customer();
        customer.inventory.put(REGION, region);
        customer.inventory.put(ENV_TYPE, envType);
        customer.inventory.put(HOSTNAME_PREFIX, hostnamePrefix);
        customer.inventory.put(ENV_NAME, envName);
        if (CUSTOMERS.putIfAbsent(customerId, customer) != null) {
            throw new AlreadyExistsCustomerConfigException("Customer already exists: " + customerId);
        }
    }

    public void deleteInventory(String customerId) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        if (CUSTOMERS.remove(customerId) == null) {
            throw new NotFoundCustomerConfigException("Customer not found: " + customerId);
        }
    }

    /**
     * Changes the given inventory entries; null leaves an entry as it is.
     */
    public void patchInventory(String customerId, String region, String envType, String instance, String dataCenter)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            putIfGiven(customer.inventory, REGION, region);
            putIfGiven(customer.inventory, ENV_TYPE, envType);
            putIfGiven(customer.inventory, INSTANCE, instance);
            putIfGiven(customer.inventory, DATA_CENTER, dataCenter);
        }
    }

    public void setEffectiveCustomerConfigs(String customerId, Map<String, String> keyValuePairs)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            customer.configs.putAll(keyValuePairs);
        }
    }

    public void deleteCustomerConfigValues(String customerId, Collection<String> keys)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            customer.configs.keySet().removeAll(keys);
        }
    }

    /**
     * Maps the customer to an instance, adding the customer when it is not known yet.
     */
    public void setCustomerInstanceMapping(String customerId, String envType, String instance)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        CUSTOMERS.putIfAbsent(customerId, new Customer());
        Customer customer = customer(customerId);
        synchronized (customer) {
            customer.inventory.put(ENV_TYPE, envType);
            customer.inventory.put(INSTANCE, instance);
        }
    }

    public void deleteCustomerInstanceMapping(String customerId) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer customer = customer(customerId);
        synchronized (customer) {
            customer.inventory.remove(INSTANCE);
        }
    }

    /**
     * Adds a host name of the customer; the alias names the same host.
     */
    public void createHostname(String customerId, String hostname, String alias)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {
        if (findOwner(hostname) != null) {
            throw new AlreadyExistsCustomerConfigException("Host name already exists: " + hostname);
        }
        CUSTOMERS.putIfAbsent(customerId, new Customer());
        Customer customer = CUSTOMERS.get(customerId);
        synchronized (customer) {
            customer.hostnames.add(hostname);
        }
    }

    public void deleteHostname(String hostname) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        Customer owner = findOwner(hostname);
        if (owner == null) {
            throw new NotFoundCustomerConfigException("Host name not found: " + hostname);
        }
        synchronized (owner) {
            owner.hostnames.remove(hostname);
        }
    }

    /**
     * Renames a host name by replacing its first label (the prefix).
     */
    public void updateHostnamePrefix(String hostname, String newPrefix)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException, AlreadyExistsCustomerConfigException {
        Customer owner = findOwner(hostname);
        if (owner == null) {
            throw new NotFoundCustomerConfigException("Host name not found: " + hostname);
        }
        int dot = hostname.indexOf('.');
        String renamed = dot < 0 ? newPrefix : newPrefix + hostname.substring(dot);
        if (!renamed.equals(hostname) && findOwner(renamed) != null) {
            throw new AlreadyExistsCustomerConfigException("Host name already exists: " + renamed);
        }
        synchronized (owner) {
            owner.hostnames.remove(hostname);
            owner.hostnames.add(renamed);
            owner.inventory.put(HOSTNAME_PREFIX, newPrefix);
        }
    }

    private static Customer findOwner(String hostname) {
        for (Customer customer : CUSTOMERS.values()) {
            synchronized (customer) {
                if (customer.hostnames.contains(hostname)) {
                    return customer;
                }
            }
        }
        return null;
    }

    private static void putIfGiven(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
