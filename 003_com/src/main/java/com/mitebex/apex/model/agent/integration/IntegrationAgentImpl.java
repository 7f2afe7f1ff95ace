/*
 * Holds one integration agent's settings and runtime state, and derives its health and per-service
 * status from them. The password field keeps the encrypted form: setPassword encrypts through the
 * injected SymmetricCipher and getPassword decrypts, while the encrypted accessors pass the stored
 * form through unchanged. Per-service entries are keyed by getFullName, so setStatus, getStatus
 * and getUrl for a module and service all look up the same lowercased key. Health comes from
 * comparing lastAlive with currentTimestamp, so callers set both timestamps before calling
 * getStatus(long) or isHeartbeatStale.
 */
package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * This entity defines an integration agent.
 */

@Configurable("IntegrationAgentImpl")
public class IntegrationAgentImpl extends TelviRoModelObject implements IntegrationAgent
{

    private static final long serialVersionUID = 5697663624742324172L;
    private final Logger logger = Logger.getLogger(this.getClass());
    private SymmetricCipher symmetricCipher;
    private static final String DOMAIN_SERVICE_DELIMITER = "";

    private String externalIdentifier;
    private String url;
    private String password;
    private IntegrationAgentStatus status;
    private int heartbeatInterval;
    private Set<IntegrationService> services;
    private Map<String, IntegrationAgentService> agentIntegrationServices;

    private Timestamp lastAlive;
    private Timestamp currentTimestamp;
    /**
     * Milliseconds added to lastAlive per threshold unit in isHeartbeatStale, since it is compared
     * against Timestamp.getTime values.
     */
    private long timeout;
    static int DEFAULT_THRESHOLD = 5;
    /**
     * Fallback timeout of 30000 ms, or 30 seconds, used by getTimeout when no positive timeout is
     * set.
     */
    static int MIN_TIMEOUT = 30000;

    private Organization organization;

    private boolean allowsDirectESR;

    public Timestamp getLastAlive()
    {
        return lastAlive;
    }

    public void setLastAlive(Timestamp lastAlive)
    {
        this.lastAlive = lastAlive;
    }

    public String getExternalIdentifier()
    {
        return externalIdentifier;
    }

    public void setExternalIdentifier(String externalIdentifier)
    {
        this.externalIdentifier = externalIdentifier;
    }

    public Set<IntegrationService> getServices()
    {
        // Lazily creates an empty set and keeps it, so callers can add to the result without a
        // null check.
        if (services == null)
            services = new HashSet<IntegrationService>();
        return services;
    }

    public void setServices(Set<IntegrationService> services)
    {
        this.services = services;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getPassword()
    {
        // Decrypts the stored ciphertext; a decryption failure is logged with the external
        // identifier and gives the same result as an unset password rather than an exception.
        if (!StringUtility.isEmptyString(password))
        {
            try
            {
                return getSymmetricCipher().decrypt(password);
            } catch (SymmetricCipherException exc)
            {
                logger.error("" + getExternalIdentifier() + "");
                return "";
            }
        }

        return "";
    }

    public void setPassword(String password)
    {
        // Null or empty values are stored as given, without encryption; any other value is
        // replaced by its ciphertext first, and a cipher failure throws IllegalStateException
        // before the field is assigned, leaving the old value in place.
        if (!StringUtility.isEmptyString(password))
        {
            try
            {
                password = getSymmetricCipher().encrypt(password);
            } catch (SymmetricCipherException exc)
            {
                logger.error("" + getExternalIdentifier() + "");
                throw new IllegalStateException(exc);
            }
        }

        this.password = password;
    }

    /**
     * Stores an already encrypted value as is; paired with getEncryptedPassword, this copies a
     * password without a decrypt and encrypt round trip.
     */
    public void setEncryptedPassword(String password)
    {
        this.password = password;
    }

    public Timestamp getCurrentTimestamp()
    {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(Timestamp currentTimestamp)
    {
        this.currentTimestamp = currentTimestamp;
    }

    public void setCurrentTimestamp(Timestamp currentTimestamp, boolean processDependencies)
    {
        // Pushes the same timestamp to every service in the services set when asked, reading the
        // field rather than getServices so an unset set is not created; entries in the per-service
        // map are not updated.
        if (processDependencies && (services != null))
        {
            for (IntegrationService service : services)
            {
                service.setCurrentTimestamp(currentTimestamp);
            }
        }
        this.currentTimestamp = currentTimestamp;
    }

    public boolean isHeartbeatStale(long threshold)
    {
        // A missing timestamp on either side counts as stale. Example: lastAlive 1,000,000 ms,
        // timeout unset so 30000, threshold 5 gives a deadline of 1,150,000; a currentTimestamp of
        // 1,150,001 is stale and 1,150,000 is not.
        if (getCurrentTimestamp() == null || getLastAlive() == null)
            return true;
        long currentTime = getCurrentTimestamp().getTime();
        long timeout = getTimeout();
        return ((getLastAlive().getTime() + threshold * timeout) < currentTime);
    }

    public void setStatus(String moduleName, String serviceName, IntegrationServiceStatus status)
    {
        // A module and service pair with no entry is ignored silently.
        IntegrationAgentService agentIntegrationService = getAgentIntegrationServices().get(getFullName(moduleName,
                serviceName));
        if (agentIntegrationService != null)
        {
            agentIntegrationService.setStatus(status);
        }
    }

    public IntegrationServiceStatus getStatus(String moduleName, String serviceName)
    {
        // Any agent status other than ACTIVE, including null, reports every service as FAILED; for
        // an active agent a pair with no entry yields null.
        if (status != IntegrationAgentStatus.ACTIVE)
            return IntegrationServiceStatus.FAILED;

        IntegrationAgentService agentIntegrationService = getAgentIntegrationServices().get(getFullName(moduleName,
                serviceName));

        if (agentIntegrationService == null)
            return null;
        return agentIntegrationService.getStatus();
    }

    public String getUrl(String moduleName, String serviceName)
    {
        // Requires an entry for the pair, because the lookup result is dereferenced directly and a
        // missing entry throws NullPointerException.
        return getAgentIntegrationServices().get(getFullName(moduleName, serviceName)).getUrl();
    }

    public String getStatusString()
    {
        // Requires the status to be set, because a null status makes the toString call throw.
        IntegrationAgentStatus theStatus = getStatus();
        return theStatus.toString();
    }

    public Map<String, IntegrationAgentService> getAgentIntegrationServices()
    {
        if (agentIntegrationServices == null)
            agentIntegrationServices = new HashMap<String, IntegrationAgentService>();
        return agentIntegrationServices;
    }

    public void setAgentIntegrationServices(Map<String, IntegrationAgentService> integrationServices)
    {
        this.agentIntegrationServices = integrationServices;
    }

    public void updateAgentIntegrationServices(Map<String, IntegrationAgentService> newServices)
    {
        // First drops the entries whose keys are absent from newServices, then adds or replaces
        // the rest, so the existing map instance ends up with exactly the keys of newServices.
        getAgentIntegrationServices().keySet().retainAll(newServices.keySet());
        for (String name : newServices.keySet())
            getAgentIntegrationServices().put(name, newServices.get(name));
    }

    public long getTimeout()
    {
        // Zero and negative values both fall back to MIN_TIMEOUT.
        return (timeout < 1) ? MIN_TIMEOUT : timeout;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setStatus(IntegrationAgentStatus status)
    {
        this.status = status;
    }

    public IntegrationAgentStatus getStatus()
    {
        return status;
    }

    public IntegrationAgentStatus getStatus(long multiple)
    {
        // Only an ACTIVE agent is checked, with multiple passed on as the threshold of
        // isHeartbeatStale; a stale heartbeat turns it into FAILED, and other statuses pass
        // through unchanged.
        if (status != IntegrationAgentStatus.ACTIVE)
            return status;
        if (isHeartbeatStale(multiple))
            return IntegrationAgentStatus.FAILED;
        return status;
    }

    public int getHeartbeatInterval()
    {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval)
    {
        this.heartbeatInterval = heartbeatInterval;
    }

    /**
     * @return the symmetricCipher
     */
    public SymmetricCipher getSymmetricCipher()
    {
        return symmetricCipher;
    }

    /**
     * @param symmetricCipher the symmetricCipher to set
     */
    public void setSymmetricCipher(SymmetricCipher symmetricCipher)
    {
        this.symmetricCipher = symmetricCipher;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    /**
     * @param moduleName, @param serviceName
     * @return the module name and the service name combined in the form [moduleName][DELIMITER][serviceName]
     */
    public String getFullName(String moduleName, String serviceName)
    {
        // Lowercasing makes lookups case-insensitive: module Billing with service Sync and module
        // billing with service SYNC map to the same key.
        return (moduleName + DOMAIN_SERVICE_DELIMITER + serviceName).toLowerCase();
    }

    public static Comparator<IntegrationAgent> getDefaultComparator()
    {
        return new DefaultIntegrationAgentComparator();
    }

    /**
     * Orders agents by external identifier, ignoring case.
     */
    public static class DefaultIntegrationAgentComparator implements Comparator<IntegrationAgent>
    {

        static LogProxy proxy = new LogProxy(DefaultIntegrationAgentComparator.class);

        public int compare(IntegrationAgent o1, IntegrationAgent o2)
        {
            // Null agents are rejected with a ClassCastException carrying the INVALID_COMPARE log
            // message; both agents must also have an external identifier, or compareToIgnoreCase
            // throws.
            if (o1 == null || o2 == null)
            { throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE)); }

            return o1.getExternalIdentifier().compareToIgnoreCase(o2.getExternalIdentifier());
        }

    }

    public boolean getAllowsDirectESR()
    {
        return allowsDirectESR;
    }

    public void setAllowsDirectESR(boolean allowsDirectESR)
    {
        this.allowsDirectESR = allowsDirectESR;
    }

    /**
     * Returns the stored form without decrypting it, as set by setPassword or
     * setEncryptedPassword.
     */
    public String getEncryptedPassword()
    {
        return password;
    }

   
}
