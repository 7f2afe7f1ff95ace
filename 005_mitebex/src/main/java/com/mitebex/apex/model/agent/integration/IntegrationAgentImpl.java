/*
 * Holds one integration agent's state and derives its health. The password field holds cipher
 * text: setPassword encrypts through the injected SymmetricCipher and getPassword decrypts, while
 * setEncryptedPassword and getEncryptedPassword move the stored form untouched. Per-service
 * entries sit in a map keyed by getFullName. Staleness compares lastAlive with a caller-supplied
 * currentTimestamp against threshold times timeout, and status reads turn ACTIVE into a failure
 * when stale without changing what is stored.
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
 * Marks instances for Spring to configure from the bean definition named IntegrationAgentImpl;
 * symmetricCipher is expected to come from there, and both password methods call it.
 */
@Configurable("IntegrationAgentImpl")
public class IntegrationAgentImpl extends TelviRoModelObject implements IntegrationAgent
{
	private final Logger logger = Logger.getLogger(getClass());

	// will be initialized using spring. 
	private SymmetricCipher symmetricCipher;
	
    /**
     * Joins domain and alias in getFullName; changing it makes keys built earlier stop matching.
     */
    private static final String DOMAIN_SERVICE_DELIMITER = "|";

    private String externalIdentifier;

    private String url;
    /**
     * Holds cipher text once set through setPassword, or whatever was given to
     * setEncryptedPassword; null or empty input is stored as is.
     */
    private String password;
    private IntegrationAgentStatus status;

    /**
     * Only stored and returned; the staleness check uses timeout, not this value.
     */
    private int heartbeatInterval;

    private Set<IntegrationService> services;
    
    private Map<String, IntegrationAgentService> agentIntegrationServices;

    private Timestamp lastAlive;
    
    private Timestamp currentTimestamp;
    
    // heartbeat timeout; the heartbeat is stale once threshold times this interval has passed
    private long timeout;
    
    /**
     * The organization for which this agent exists.
     */
    private Organization organization;
    
    private boolean allowsDirectESR;
    
    
    /**
     * Orders agents by external identifier ignoring case, and rejects a null agent with a
     * ClassCastException whose message comes from the logging proxy.
     */
    public static class DefaultIntegrationAgentComparator implements Comparator<IntegrationAgent>
    {
    	static LogProxy proxy = new LogProxy(DefaultIntegrationAgentComparator.class);

        public int compare(IntegrationAgent obj1, IntegrationAgent obj2)
        {
            if (obj1 == null || obj2 == null)
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
            }
            else
            {
                return obj1.getExternalIdentifier().compareToIgnoreCase(obj2.getExternalIdentifier());
            }
        }
    }

	public IntegrationAgentImpl()
	{
	}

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
    	// Creates and keeps an empty set on first read, so additions made to the returned set stay
    	// with the agent.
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
    	if (!StringUtility.isEmptyString(password))
    	{
    		try
    		{
				return getSymmetricCipher()
						.decrypt(password);
			}
    		catch (SymmetricCipherException e)
    		{
				// A decrypt failure is logged with the agent's identifier and swallowed; the
				// method then returns "", the same as having no password.
				logger.error(new StringBuilder("Integration Agent ")
								.append(getExternalIdentifier()).append(
								" was unable to decrypt password").toString());
			}
			return "";
    	}
    	return "";
    }

    public void setPassword(String password)
    {
    	if (!StringUtility.isEmptyString(password))
    	{
    		try
    		{
				password = getSymmetricCipher().encrypt(password);
			}
    		catch (SymmetricCipherException e)
    		{				
				logger.error(new StringBuilder("Integration Agent ")
					.append(getExternalIdentifier()).append(
							" was unable to encrypt password").toString());
				// On failure the field keeps its previous value, since the assignment below is
				// never reached.
				throw new IllegalStateException("Unable to encrypt password", e);
			}
    	}
		this.password = password;
    }

    /**
     * Stores the value as given, for text already encrypted with the same cipher; getPassword will
     * later try to decrypt it.
     */
    public void setEncryptedPassword(String encryptedPassword)
    {
    	this.password = encryptedPassword;
    }
    
    public Timestamp getCurrentTimestamp()
    {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(Timestamp currentTimestamp)
    {
        this.currentTimestamp = currentTimestamp;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setCurrentTimestamp(java.sql.Timestamp, boolean)
     */
    public void setCurrentTimestamp(Timestamp currentTimestamp,
            boolean updateServices) {
        // Reads the field rather than getServices, so no set is created when none exists; each
        // service gets the same timestamp as the agent.
        if (updateServices && services != null) {
            for(IntegrationService service : this.services) {
                service.setCurrentTimestamp(currentTimestamp);
            }
        }
        this.currentTimestamp = currentTimestamp;
    }

    public boolean isHeartbeatStale()
	{
		// DEFAULT_THRESHOLD is 5, so the default window is five timeouts.
		return isHeartbeatStale (DEFAULT_THRESHOLD);
	}

    public boolean isHeartbeatStale (long threshold)
	{
		long now;
		final Timestamp currentTimestamp = getCurrentTimestamp();
        long last;
		final Timestamp lastAlive = getLastAlive();

        if (currentTimestamp == null || lastAlive == null)
        {
            // nothing to compare, treat the heartbeat as stale
            return true;
        }
        else
        {
            now = currentTimestamp.getTime();
            last = lastAlive.getTime();

            // Stale only when strictly past the window. Example: an unset timeout gives 30000 ms
            // and threshold 5 gives 150000; with lastAlive at 1000000, now 1150000 is not stale
            // and 1150001 is. Timestamps are in milliseconds, so timeout is too.
            if ((last + (threshold * getTimeout())) < now)
            {
                return true;
            }
        }

        return false;
    }
	
	
	
	public void setStatus(String domain, String name, IntegrationServiceStatus status)
	{
		final String fullName = getFullName(domain, name);
		// An unknown key is ignored and no entry is created.
		IntegrationAgentService service = getAgentIntegrationServices().get(fullName);
		if (service != null)
		{
			 service.setStatus(status);
		}
	}
	
	/**
	 * If we have a status of active, but the heartbeat is stale, return
	 * IntegrationServiceStatus.FAILED.  The stored status is not changed.
	 */
	public IntegrationServiceStatus getStatus(String domain, String name)
	{
		final String fullName = getFullName(domain, name);
		IntegrationAgentService integrationAgentService = getAgentIntegrationServices().get(fullName);
		if (integrationAgentService == null)
		{
			return null;
		}
		
		IntegrationServiceStatus status = integrationAgentService.getStatus();
		// Always uses the default threshold.
		if (isHeartbeatStale()
				&& status == IntegrationServiceStatus.ACTIVE)
		{
			status = IntegrationServiceStatus.FAILED;
		}
		return status;
	}
	
	public String getUrl(String domain, String name)
	{
		final String fullName = getFullName(domain, name);
		IntegrationAgentService service = getAgentIntegrationServices().get(fullName);
		IntegrationAgentService integrationAgentService = service;
		if (integrationAgentService == null)
		{
			return null;
		}
		return integrationAgentService.getUrl();
	}
    
    public String getStatusString()
    {
        return getStatus().toString();
    }

	public Map<String, IntegrationAgentService> getAgentIntegrationServices()
	{
		if (agentIntegrationServices == null)
			agentIntegrationServices = new HashMap<String, IntegrationAgentService>();
		return agentIntegrationServices;
	}

    public void setAgentIntegrationServices(
			Map<String, IntegrationAgentService> agentIntegrationServices)
	{
		this.agentIntegrationServices = agentIntegrationServices;
	}

    public void updateAgentIntegrationServices(Map<String, IntegrationAgentService> integrationAgentSummary)
	{
    	// Removing through keySet removes from the backing map, so entries missing from the
    	// argument are dropped; the loop then stores every argument entry. Example: current {a, b}
    	// and argument {b, c} give {b, c}, all with the argument's values. A null argument throws
    	// here before any change.
    	getAgentIntegrationServices().keySet().retainAll(integrationAgentSummary.keySet());
    	
    	for (String key : integrationAgentSummary.keySet())
		{
    		getAgentIntegrationServices().put(key, integrationAgentSummary.get(key));
		}
	}

	/**
	 * Any value below 1, including the default 0, gives MIN_TIMEOUT of 30000 ms, so an unset
	 * timeout does not shrink the staleness window to nothing.
	 */
	public long getTimeout()
	{
		// fall back to a default timeout when none is set
		if (timeout < 1)
			return MIN_TIMEOUT;
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
	
	public void setStatus(IntegrationAgentStatus status)
	{
		this.status = status;
	}

	/**
	 * If we have a status of active, but the heartbeat is stale, return
	 * IntegrationAgentStatus.FAILED.  This value is not persisted, it is just an override of the status.
	 */
	public IntegrationAgentStatus getStatus()
	{
		// Only ACTIVE is overridden; any other status, including null, is returned as stored.
		if (status == IntegrationAgentStatus.ACTIVE && isHeartbeatStale())
		{
			return IntegrationAgentStatus.FAILED;
		}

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

	public SymmetricCipher getSymmetricCipher()
	{
		return symmetricCipher;
	}

	public void setSymmetricCipher(SymmetricCipher symmetricCipher)
	{
		this.symmetricCipher = symmetricCipher;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	/**
	 * Sets the organization for this agent.  
	 * @param organization
	 */
	public void setOrganization(Organization organization)
	{		
		this.organization = organization;
	}

	/**
	 * Default multiplier of the timeout in the staleness check, used by isHeartbeatStale() and
	 * hasFailed().
	 */
	private static int DEFAULT_THRESHOLD = 5;
	private static int MIN_TIMEOUT = 30000;
	
	/** 
	 * The agent has failed if its status is failed, or it is active with a stale heartbeat
	 * using the default threshold.
	 * @return
	 */
	public boolean hasFailed()
	{
		return hasFailed(DEFAULT_THRESHOLD);
	}

	public boolean hasFailed(long threshold)
	{
		// getStatus already reports FAILED for an ACTIVE agent stale under the default threshold,
		// so that case is true here whatever threshold is given. The next branch only adds agents
		// stale under the given threshold but not under the default.
		if (getStatus() == IntegrationAgentStatus.FAILED)
		{
			return true;
		}
		else if (getStatus() == IntegrationAgentStatus.ACTIVE && isHeartbeatStale(threshold))
		{
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	
	public String getFullName(String domain, String alias)
	{
		StringBuilder name = new StringBuilder();
		name.append(domain);
		name.append(DOMAIN_SERVICE_DELIMITER);
		name.append(alias);
		// Lowercases the whole key, so lookups ignore case: "Billing" and "Main" give
		// "billing|main", and a null part appears as "null".
		return name.toString().toLowerCase();
	}
	
    public static Comparator<IntegrationAgent> getDefaultComparator()
    {
        return new DefaultIntegrationAgentComparator();
    }
    
    
	/**
	 * @return the allowsDirectESR
	 */
	public boolean getAllowsDirectESR()
	{
		return allowsDirectESR;
	}

	/**
	 * @param allowsDirectESR the allowsDirectESR to set
	 */
	public void setAllowsDirectESR(boolean allowsDirectESR)
	{
		this.allowsDirectESR = allowsDirectESR;
	}

	/**
	 * Returns the stored encrypted password without decrypting it.
	 * @return
	 */
	public String getEncryptedPassword()
	{
		return password;
	}
}
