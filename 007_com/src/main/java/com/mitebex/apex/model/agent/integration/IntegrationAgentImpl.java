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
 * The class that represents an individual IntegrationAgent.
 */
@SuppressWarnings("PMD.BeanWithoutRequiredAccessorOrMutator")
@Configurable("IntegrationAgentImpl")
public class IntegrationAgentImpl extends TelviRoModelObject implements IntegrationAgent {

    private final Logger logger = Logger.getLogger(getClass());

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

    private long timeout;

    private Organization organization;

    private boolean allowsDirectESR;

    private SymmetricCipher symmetricCipher;

    /**
     * {@inheritDoc}.
     *
     * @see IntegrationAgent#getLastAlive()
     */
    @Override
    public Timestamp getLastAlive() {
        return this.lastAlive;
    }

    /**
     * @see IntegrationAgent#setLastAlive(Timestamp)
     */
    @Override
    public void setLastAlive(final Timestamp lastAlive) {
        this.lastAlive = lastAlive;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#getExternalIdentifier()
     */
    @Override
    public String getExternalIdentifier() {
        return this.externalIdentifier;
    }

    /**
     * @see IntegrationAgent#setExternalIdentifier(String)
     */
    @Override
    public void setExternalIdentifier(final String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#getServices()
     */
    @Override
    public Set<IntegrationService> getServices() {
        if (this.services == null) {
            this.services = new HashSet<IntegrationService>();
        }
        return this.services;
    }

    /**
     * @see IntegrationAgent#setServices(Set)
     */
    @Override
    public void setServices(final Set<IntegrationService> services) {
        this.services = services;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#getUrl()
     */
    @Override
    public String getUrl() {
        return this.url;
    }

    /**
     * @see IntegrationAgent#setUrl(String)
     */
    @Override
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Gets a decrypted version of the password associated with this IntegrationAgent. If the password was not able to
     * be decrypted, then it will return an empty string.
     *
     * @see IntegrationAgent#getPassword()
     */
    @Override
    public String getPassword() {
        if (!StringUtility.isEmptyString(this.password)) {
            try {
                return getSymmetricCipher().decrypt(this.password);
            }
            catch (SymmetricCipherException e) {
                this.logger.error("" + getExternalIdentifier()
                    + "");
            }
        }

        return "";
    }

    /**
     * @see IntegrationAgent#setPassword(String)
     */
    @Override
    public void setPassword(final String password) {
        String encyrptedPass = password;

        if (!StringUtility.isEmptyString(password)) {
            try {
                encyrptedPass = getSymmetricCipher().encrypt(password);
            }
            catch (SymmetricCipherException e) {
                this.logger.error("" + getExternalIdentifier()
                    + "");
                throw new IllegalStateException(e);
            }
        }

        this.password = encyrptedPass;
    }

    @Override
    public void setEncryptedPassword(final String password) {
        this.password = password;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setCurrentTimestamp(Timestamp)
     */
    @Override
    public void setCurrentTimestamp(final Timestamp currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setCurrentTimestamp(java.sql.Timestamp, boolean)
     */
    @Override
    public void setCurrentTimestamp(final Timestamp currentTimestamp, final boolean propagate) {
        if (propagate && this.services != null) {
            for (final IntegrationService currentService : this.services) {
                currentService.setCurrentTimestamp(currentTimestamp);
            }
        }

        this.currentTimestamp = currentTimestamp;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getCurrentTimestamp()
     */
    @Override
    public Timestamp getCurrentTimestamp() {
        return this.currentTimestamp;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#isHeartbeatStale()
     */
    @Override
    public boolean isHeartbeatStale() {
        final Timestamp currentTS = getCurrentTimestamp();
        final Timestamp lastHeartbeat = getLastAlive();

        // If either timestamp is missing the state is unknown, so the heartbeat is treated as stale.
        if (currentTS == null || lastHeartbeat == null) {
            return true;
        }

        // Compare and determine.
        final long currentTime = currentTS.getTime();
        final long longLastHeartbeat = lastHeartbeat.getTime();
        return (longLastHeartbeat + this.timeout < currentTime);
    }

    /**
     * @see IntegrationAgentService#setStatus(IntegrationServiceStatus)
     */
    @Override
    public void setStatus(final String domain, final String serviceName, final IntegrationServiceStatus status) {
        final IntegrationAgentService integrationService =
                getAgentIntegrationServices().get(domain + DOMAIN_SERVICE_DELIMITER + serviceName);

        if (integrationService != null) {
            integrationService.setStatus(status);
        }

    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getStatus(java.lang.String, java.lang.String)
     */
    @Override
    public IntegrationServiceStatus getStatus(final String domain, final String serviceName) {
        final IntegrationAgentService integrationAgentService =
                getAgentIntegrationServices().get(domain + DOMAIN_SERVICE_DELIMITER + serviceName);

        // Unknown service: there is no status to report.
        if (integrationAgentService == null) {
            return null;
        }

        final IntegrationServiceStatus serviceStatus = integrationAgentService.getStatus();

        // Perform the staleness check.  This is relative to the agent.
        if (isHeartbeatStale() && serviceStatus == IntegrationServiceStatus.ACTIVE) {
            return IntegrationServiceStatus.FAILED;
        }

        return serviceStatus;
    }

    /**
     * Returns the URL for a given integration service.
     * @param domain The domain of the service.
     * @param serviceName The service for which the URL needs to be returned.
     * @return Returns the URL associated with this service.
     */
    @Override
    public String getUrl(final String domain, final String serviceName) {
        final IntegrationAgentService integrationAgentservice =
                getAgentIntegrationServices().get(domain + DOMAIN_SERVICE_DELIMITER + serviceName);

        return integrationAgentservice == null ? null : integrationAgentservice.getUrl();
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getStatusString()
     */
    @Override
    public String getStatusString() {
        return getStatus().toString();
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getAgentIntegrationServices()
     */
    @Override
    public Map<String, IntegrationAgentService> getAgentIntegrationServices() {
        if (this.agentIntegrationServices == null) {
            this.agentIntegrationServices = new HashMap<String, IntegrationAgentService>();
        }

        return this.agentIntegrationServices;
    }

    /**
     * {@inheritDoc}.
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setAgentIntegrationServices(java.util.Map)
     */
    @Override
    public void setAgentIntegrationServices(final Map<String, IntegrationAgentService> agentIntegrationServices) {
        this.agentIntegrationServices = agentIntegrationServices;
    }

    /**
     * {@inheritDoc}.
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#updateAgentIntegrationServices(java.util.Map)
     */
    @Override
    public void updateAgentIntegrationServices(final Map<String, IntegrationAgentService> services) {
        // First remove any and all services that are not in the map to be updated.
        getAgentIntegrationServices().keySet().retainAll(services.keySet());

        // Now, update any remaining existing services and add any new ones to the integration agent.
        for (final String serviceName : services.keySet()) {
            final IntegrationAgentService newAgentService = services.get(serviceName);
            getAgentIntegrationServices().put(serviceName, newAgentService);
        }

    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getTimeout()
     */
    @Override
    public long getTimeout() {
        return this.timeout;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setTimeout(long)
     */
    @Override
    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    /**
     * {@inheritDoc}.
     *
     * @see IntegrationAgent#setStatus(IntegrationAgentStatus)
     */
    @Override
    public void setStatus(final IntegrationAgentStatus status) {
        this.status = status;
    }

    /**
     * {@inheritDoc}.
     *
     * This method will perform a stale heartbeat check before returning the status of this agent.  If this agent
     * thinks it is active, but the heartbeat is stale, return FAILED instead, otherwise return the current status.
     *
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getStatus()
     */
    @Override
    public IntegrationAgentStatus getStatus() {
        if (this.status == IntegrationAgentStatus.ACTIVE && isHeartbeatStale()) {
            return IntegrationAgentStatus.FAILED;
        }
        else {
            return this.status;
        }
    }

    /**
     * {@inheritDoc}.
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getHeartbeatInterval()
     */
    @Override
    public int getHeartbeatInterval() {
        return this.heartbeatInterval;
    }

    /**
     * {@inheritDoc}.
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#setHeartbeatInterval(int)
     */
    @Override
    public void setHeartbeatInterval(final int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    /**
     * Retrieves the symmetric cipher object used by this class.
     *
     * @return The symmetric cipher used by this class.
     */
    public SymmetricCipher getSymmetricCipher() {
        return this.symmetricCipher;
    }

    /**
     * Sets the symmetric cipher for this class.
     *
     * @param cipher The symmetric cipher instance to set.
     */
    public void setSymmetricCipher(final SymmetricCipher cipher) {
        this.symmetricCipher = cipher;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#getOrganization()
     */
    @Override
    public Organization getOrganization() {
        return this.organization;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#setOrganization(Organization)
     */
    @Override
    public void setOrganization(final Organization organization) {
        this.organization = organization;
    }

    /**
     * @see IntegrationAgent#hasFailed()
     */
    @Override
    public boolean hasFailed() {
        if (this.getStatus() == IntegrationAgentStatus.FAILED) {
            return true;
        }
        else if (this.getStatus() == IntegrationAgentStatus.ACTIVE) {
            if (this.isHeartbeatStale()) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#getFullName(String, String)
     */
    @Override
    public String getFullName(final String domain, final String serviceName) {
        return domain + DOMAIN_SERVICE_DELIMITER + serviceName;
    }

    /**
     * Returns a default comparator.
     *
     * @return a default comparator.
     */
    public static Comparator<IntegrationAgent> getDefaultComparator() {
        return new DefaultIntegrationAgentComparator();
    }

    /**
     * A default Comparator implementation for comparing IntegrationAgent instances by identifiers.
     */
    @SuppressWarnings("PMD.BeanWithoutRequiredAccessorOrMutator")
    public static class DefaultIntegrationAgentComparator implements Comparator<IntegrationAgent> {

        // The current log instance for use in handling errors.
        static LogProxy proxy = new LogProxy(DefaultIntegrationAgentComparator.class);

        /**
         * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first
         * argument is less than, equal to, or greater than the second.
         *
         * <p>
         * The implementor must ensure that
         * <tt>sgn(compare(x, y)) == -sgn(compare(y, x))</tt> for all <tt>x</tt> and <tt>y</tt>. (This implies that
         * <tt>compare(x, y)</tt> must throw an exception if and only if <tt>compare(y, x)</tt> throws an exception.
         * <p>
         * The implementor must also ensure that the relation is transitive: <tt>((compare(x, y)&gt;0) && (compare(y,
         * z)&gt;0))</tt> implies <tt>compare(x, z)&gt;0</tt>.
         * <p>
         * Finally, the implementor must ensure that <tt>compare(x, y)==0</tt> implies that <tt>sgn(compare(x,
         * z))==sgn(compare(y, z))</tt> for all <tt>z</tt>.
         * <p>
         * It is generally the case, but <i>not</i> strictly required that <tt>(compare(x, y)==0) == (x.equals(y))</tt>.
         * Generally speaking, any comparator that violates this condition should clearly indicate this fact. The
         * recommended language is "Note: this comparator imposes orderings that are inconsistent with equals."
         *
         * @param o1 the first object to be compared.
         * @param o2 the second object to be compared.
         *
         * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or
         *         greater than the second.
         *
         * @throws ClassCastException if either argument is null.
         */
        @Override
        public int compare(final IntegrationAgent o1, final IntegrationAgent o2) {
            if (o1 != null && o2 != null) {
                return o1.getExternalIdentifier().compareToIgnoreCase(o2.getExternalIdentifier());
            }
            else {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE, new Object[0]));
            }
        }
    }

    /**
     * {@inheritDoc}.
     * @see com.mitebex.apex.model.agent.integration.IntegrationAgent#getAllowsDirectESR()
     */
    @Override
    public boolean getAllowsDirectESR() {
        return this.allowsDirectESR;
    }

    /**
     * {@inheritDoc}.
     * @see IntegrationAgent#setAllowsDirectESR(boolean)
     */
    @Override
    public void setAllowsDirectESR(final boolean allowsDirectESR) {
        this.allowsDirectESR = allowsDirectESR;
    }

    /**
     * Gets an encrypted version of the password.
     * @return Returns an encrypted version of the password.
     */
    @Override
    public String getEncryptedPassword() {
        return this.password;
    }
}
