/*
 * Serves company constants from the customer config service rather than a local store. Each
 * single-value read resolves an organization to its customer id, with a null organization falling
 * back to the organization with id 1. It then asks the read-only client for the effective value
 * and falls back to the injected default map when the client returns nothing or throws. The
 * integer, boolean and CompanyConstant getters all funnel through getConstantValue(Organization,
 * String). Writes, deletes and inventory calls go through the writeable client, and most of them
 * log failures instead of throwing. The setters must be called before use.
 */
package com.quabelor.customerconfig;

import com.google.common.base.Preconditions;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.CompanyConstantImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.EnvironmentDetailsService;
import com.mitebex.foundation.log.FormattedLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.customerconfig.client.WriteableCustomerConfigClient;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;
import com.quabelor.reb.client.validation.ValidationHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;

public class CustomerConfigCompanyConstantService implements CompanyConstantService {
	private static final FormattedLogging LOGGER = FormattedLogging.getLogger(CustomerConfigCompanyConstantService.class);
	/**
	 * Fallback values by key name, used when customer config yields no value and shared by every
	 * organization; filled only through setDefaultValues.
	 */
	private final Map<String,String> defaultValues = new HashMap<>();
	private OrganizationDAO organizationDAO;
	private EnvironmentDetailsService environmentDetailsService;
	private WriteableCustomerConfigClient writeableCustomerConfigClient;
	private CustomerConfigClient customerConfigClient;


	public void setOrganizationDAO(OrganizationDAO organizationService) {
		this.organizationDAO = organizationService;
	}

	public void setEnvironmentDetailsService(EnvironmentDetailsService environmentDetailsService) {
		this.environmentDetailsService = environmentDetailsService;
	}

	public void setCustomerConfigClient(CustomerConfigClient customerConfigClient) {
		this.customerConfigClient = customerConfigClient;
	}

	public void setWriteableCustomerConfigClient(WriteableCustomerConfigClient writeableCustomerConfigClient) {
		this.writeableCustomerConfigClient = writeableCustomerConfigClient;
	}

	/**
	 * A null organization is replaced by the organization with id 1, so reads without an
	 * organization use that customer's config; a null from the DAO or a null customer id ends in a
	 * NullPointerException.
	 */
	private String getCustomerId(Organization org) {
		if (org == null) {
			org = getOrgById(1);
		}
		return org.getCustomerId().toString();
	}

	private Organization getOrgById(long orgId) {
		return organizationDAO.getOrganizationById(orgId);
	}

	/**
	 * Wraps the resolved value (customer config first, then defaults) in a new constant named
	 * after the key, with no organization set, or returns null when neither source has it.
	 */
	public CompanyConstant getCompanyConstant(long orgId, ConstantKey key) {
		final String value = getConstantValue(orgId, key);
		if (value != null) {
			final CompanyConstantImpl retval = new CompanyConstantImpl();
			retval.setName(key.name());
			retval.setValue(value);
			return retval;
		}
		return null;
	}

	@Override
	public List<CompanyConstant> getCompanyConstantsByOrg(Organization organization) {
		final Map<String, String> result;
		// Only the two client exceptions are caught here; a NullPointerException from
		// getCustomerId reaches the caller.
		try {
			result = customerConfigClient.getEffectiveCustomerConfigs(getCustomerId(organization));
		} catch (NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			// Any client failure, not only a missing customer, returns an empty list, so the
			// defaults are not returned in that case either.
			LOGGER.warn("Customer not found in Customer Config", e);
			return Collections.emptyList();
		}
		final List<CompanyConstant> retval = new ArrayList<>(result.size());
		for (Map.Entry<String, String> e : result.entrySet()) {
			final CompanyConstantImpl c = new CompanyConstantImpl();
			c.setName(e.getKey());
			c.setValue(e.getValue());
			retval.add(c);
		}
		// add the defaults
		final Collection<String> keys = retval.stream().map(CompanyConstant::getName).collect(Collectors.toSet());
		// Values from customer config win, and a default is added only for a key absent from the
		// result. For example, config {A=1} with defaults {A=0, B=2} gives A=1 and B=2.
		for (Map.Entry<String, String> e : defaultValues.entrySet()) {
			if (!keys.contains(e.getKey())) {
				final CompanyConstant c = new CompanyConstantImpl();
				c.setName(e.getKey());
				c.setValue(e.getValue());
				retval.add(c);
			}
		}

		return retval;
	}

	@Override
	public int getIntegerValue(long orgId, ConstantKey key, int defaultValue) {
		final String value = getConstantValue(orgId, key);
		// A value counts only if it is non-empty and accepted by ValidationHelper.isInteger. For
		// example, "12" gives 12, while null, "" or "abc" gives defaultValue.
		return !StringUtility.isEmptyString(value) && ValidationHelper.isInteger(value) ? Integer.valueOf(value)
				: defaultValue;
	}

	@Override
	public Integer getIntegerValue(Organization company, ConstantKey key) {
		final String value = getConstantValue(company, key);
		// Same parsing as the orgId overload, but returns null instead of a default when the value
		// is missing or not an integer.
		return !StringUtility.isEmptyString(value) && ValidationHelper.isInteger(value) ? Integer.valueOf(value)
				: null;
	}

	@Override
	public String getConstantValue(long orgId, ConstantKey key) {
		// If the DAO returns null for this id, the read quietly uses organization 1's config
		// through getCustomerId.
		return getConstantValue(getOrgById(orgId), key);
	}

	@Override
	public String getConstantValue(Organization company, ConstantKey key) {
		return getConstantValue(company, key.name());
	}

	@Override
	public String getConstantValue(Organization company, String key) {
		Optional<String> optionalResult;

		try {
			// Client failures are logged and treated as no value, so the default map still
			// applies.
			optionalResult = customerConfigClient.getEffectiveCustomerConfigValue(getCustomerId(company), key);
		} catch (NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.warn("Customer not found in Customer Config", e);
			optionalResult = Optional.empty();
		}

		// The default map is consulted only when customer config has no value, and the result is
		// null when neither has the key.
		return optionalResult
			.orElseGet(() -> defaultValues.get(key))
		;
	}

	@Override
	public Boolean getConstantBooleanValue(Organization organization, ConstantKey key) {
		// A missing value becomes false.
		return getConstantBooleanValue(organization, key, false);
	}

	@Override
	public Boolean getConstantBooleanValue(Organization organization, ConstantKey key, Boolean defaultValue) {
		final String value = getConstantValue(organization, key);

		// Boolean.valueOf yields true only for "true" in any letter case; any other present value,
		// such as "1" or "yes", yields false rather than defaultValue.
		if (value != null) {
			return Boolean.valueOf(value);
		}

		return defaultValue;
	}

	@Override
	public Boolean getConstantBooleanValue(long orgId, ConstantKey key) {
		return getConstantBooleanValue(orgId, key, false);
	}

	@Override
	public Boolean getConstantBooleanValue(long orgId, ConstantKey key, Boolean defaultValue) {
		// Same conversion as the organization overload, after resolving orgId through the DAO.
		final String value = getConstantValue(orgId, key);

		if (value != null) {
			return Boolean.valueOf(value);
		}
		return defaultValue;
	}

	@Override
	public void setConstantValue(Organization org, String key, String value) {
		// Delegates to the batch write, so it shares that method's null-organization check and
		// error logging.
		setConstantValues(org, Collections.singletonMap(key, value));
	}

	public void setConstantValues(Organization org, Map<String, String> keyValuePairs) {
		try {
			// A null org makes checkNotNull throw NullPointerException, which the RuntimeException
			// catch logs; the method returns normally whether or not anything was written.
			Preconditions.checkNotNull(org, "Cannot set key-value pairs = %s since no organization is selected", keyValuePairs);
			// Unlike reads, writes never fall back to organization 1 and use this org's own
			// customer id.
			writeableCustomerConfigClient.setEffectiveCustomerConfigs(org.getCustomerId().toString(), keyValuePairs);
		} catch (RuntimeException | NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.error(e);
		}
	}

	/**
	 * Returns true when the client call completes, and false, after logging, when org is null or
	 * the client throws.
	 */
	public boolean deleteConstantValue(Organization org, String key) {
		try {
			Preconditions.checkNotNull(org, "Cannot delete key = %s since no organization is selected", key);
			writeableCustomerConfigClient.deleteCustomerConfigValues(org.getCustomerId().toString(), Collections.singletonList(key));
			return true;
		} catch (RuntimeException | NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.error(e);
			return false;
		}
	}

	/**
	 * Batch form of deleteConstantValue: one client call for all keys, with the same true/false
	 * result.
	 */
	public boolean deleteConstantValues(Organization org, Set<String> keys) {
		try {
			Preconditions.checkNotNull(org, "Cannot delete keys = %s since no organization is selected", keys);
			writeableCustomerConfigClient.deleteCustomerConfigValues(org.getCustomerId().toString(), keys);
			return true;
		} catch (RuntimeException | NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.error(e);
			return false;
		}
	}

	public void initializeOrganizationConfig(Organization org) {
		initializeOrganizationConfig(org, null);
	}

	public void initializeOrganizationConfig(Organization org, String envType) {
		try {
			Preconditions.checkNotNull(org, "Cannot initialize organization-config with envType = %s since no organization is selected", envType);
			// Builds the inventory from the environment's region and name, the org's hostname
			// prefix, and envType, or the environment's env type when envType is null. An existing
			// inventory counts as success, and other failures, including a null org, are logged.
			writeableCustomerConfigClient.createInventory(getCustomerId(org),
					environmentDetailsService.getRegion(),
					envType == null ? environmentDetailsService.getEnvType() : envType,
					org.getHostnamePrefix(),
					environmentDetailsService.getEnvName()
			);
		} catch (AlreadyExistsCustomerConfigException e) {
			// Ignore: if it already exists we don't need to do anything
		} catch (RuntimeException | OtherCustomerConfigException e) {
			LOGGER.error(String.format("Failed to  initialize organization-config with envType = %s", envType), e);
		}
	}

	public void deleteOrganizationConfig(Organization org) {
		// This check is outside any try, so a null org throws NullPointerException to the caller,
		// unlike the UUID overload, which logs it.
		Preconditions.checkNotNull(org, "Cannot delete organization config since no organization is selected");
		deleteOrganizationConfig(org.getCustomerId());
	}

	public void deleteOrganizationConfig(UUID customerId) {
		try {
			Preconditions.checkNotNull(customerId, "Cannot delete organization config since no organization is selected");
			// Not-found and other client failures are logged, not thrown.
			writeableCustomerConfigClient.deleteInventory(customerId.toString());
		} catch (RuntimeException | NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.error("Failed to delete organization with CustomerId: " + customerId, e);
		}
	}

	public void renameOrganization(Organization org, String newName, String oldName) {
		try {
			Preconditions.checkNotNull(org, "Cannot rename organization with old name = %s and new name = %s since no organization is selected", oldName, newName);
			// Passes the new name as the instance and null for region, env type and data center;
			// oldName appears only in messages.
			writeableCustomerConfigClient.patchInventory(
				org.getCustomerId().toString(), 
				null,//region 
				null,//envType
				newName,//instance
				null//dataCenter
			);
		} catch (RuntimeException | NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			LOGGER.error(String.format("Cannot rename organization with old name = %s and new name = %s", oldName, newName), e);
		}

	}

	public void moveOrganization(Organization org, final String newEnv) {
		if (org == null) {
			// A new Throwable is logged so the log carries this call's stack trace; the method
			// then returns without throwing.
			LOGGER.error("Cannot move organization to new env-type = " + newEnv + " since no organization is selected", new Throwable());
		} else {
			try {
				writeableCustomerConfigClient.patchInventory(
					org.getCustomerId().toString(), 
					null,//region 
					newEnv,//envType
					null,//instance
					null//dataCenter
				);
			} catch (NotFoundCustomerConfigException | OtherCustomerConfigException e) {
				// Unlike the other writes, client failures here are rethrown as a runtime
				// exception.
				throw new TelviRoRuntimeException("Failed to move organization to new env-type = " + newEnv);
			}
		}
	}

	public String getWebServerURLWithPrefix(final Organization org) {
		// The base URL always comes from organization 1's WEBSERVERURL constant, whatever org is
		// passed; only the org's hostname prefix is applied to it.
		final CompanyConstant constant = getCompanyConstant(getOrgById(1).getId(), ConstantKey.WEBSERVERURL);

		if (constant != null) {
			String baseURL = constant.getValue();
			try {
				URI uri = new URI(baseURL);
				String prefix = org.getHostnamePrefix();
				String host = uri.getHost();

				// Only scheme and host are copied, so any port, path or query in the base URL is
				// dropped from the result.
				final URIBuilder withPrefix = new URIBuilder();
				withPrefix.setScheme(uri.getScheme());

				final String[] hostParts = host.split("\\.");
				if (!(hostParts.length > 0 && hostParts[0].equalsIgnoreCase(prefix))) {
					host = prefix + "." + host;
				}

				withPrefix.setHost(host);
				return withPrefix.toString();
			} catch (Exception ex) {
				LOGGER.error("Failed to get parse webserver url " + baseURL, ex);
			}
		} else {
			return null;
		}

		return null;
	}

	@Override
	public CompanyConstantImpl createCompanyConstant() {
		return new CompanyConstantImpl();
	}

	/** The constants of the default organization (a null organization falls back to organization 1). */
	@Override
	public List<CompanyConstant> getCompanyConstants() {
		return getCompanyConstantsByOrg(null);
	}

	/** Customer config keeps constants by name only: none has a stored id, so none is found by id. */
	@Override
	public CompanyConstant getCompanyConstantById(long companyConstantId) {
		return null;
	}

	@Override
	public CompanyConstant getCompanyConstantByName(String companyConstantName) {
		// The cast selects the Organization overload, so the lookup runs against organization 1's
		// config.
		return getCompanyConstant(companyConstantName, (Organization) null);
	}

	@Override
	public CompanyConstant getCompanyConstant(String companyConstantName, Organization organization) {
		final String value = getConstantValue(organization, companyConstantName);
		if (value == null) {
			return null;
		}
		final CompanyConstantImpl retval = new CompanyConstantImpl();
		retval.setName(companyConstantName);
		retval.setValue(value);
		// The organization is kept so that saveOrUpdateCompanyConstant and removeCompanyConstant
		// write to the same customer. A null organization stays null here even though the read
		// used organization 1.
		retval.setOrganization(organization);
		return retval;
	}

	@Override
	public CompanyConstant getCompanyConstant(String companyConstantName, long excludeCCID, Organization organization) {
		final CompanyConstant constant = getCompanyConstant(companyConstantName, organization);
		// Returns null when the constant is missing or its id equals excludeCCID; this service
		// sets no id on the constants it builds.
		return constant != null && constant.getId() != excludeCCID ? constant : null;
	}

	@Override
	public CompanyConstant getCompanyConstant(String constantName, long orgId) {
		return getCompanyConstant(constantName, getOrgById(orgId));
	}

	@Override
	public CompanyConstant saveOrUpdateCompanyConstant(CompanyConstant companyConstant) {
		// Failures are only logged, so the same instance is returned whether or not the write
		// succeeded. A constant with no organization is not written because the null check fails.
		setConstantValue(companyConstant.getOrganization(), companyConstant.getName(), companyConstant.getValue());
		return companyConstant;
	}

	@Override
	public void removeCompanyConstant(CompanyConstant companyConstant) {
		// The boolean result of the delete is discarded.
		deleteConstantValue(companyConstant.getOrganization(), companyConstant.getName());
	}

	@Override
	public void removeCompanyConstants(List<CompanyConstant> companyConstants) {
		// Makes one client call per constant, and each failure is logged without stopping the
		// loop.
		for (CompanyConstant companyConstant : companyConstants) {
			removeCompanyConstant(companyConstant);
		}
	}

	@Override
	public boolean checkIfConstantExist(String companyConstantName, Organization organization) {
		return getCompanyConstant(companyConstantName, organization) != null;
	}

	@Override
	public boolean checkIfConstantExist(String companyConstantName, long excludeCCID, Organization organization) {
		return getCompanyConstant(companyConstantName, excludeCCID, organization) != null;
	}

	public void setDefaultValues(Map<String, String> defaultValues) {
		// Merges into the existing map: later calls add or overwrite keys but never remove earlier
		// ones.
		this.defaultValues.putAll(defaultValues);
	}
}
