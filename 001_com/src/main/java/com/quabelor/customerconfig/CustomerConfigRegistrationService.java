package com.quabelor.customerconfig;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.AuditDecomInstance;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.EnvironmentDetailsService;
import com.mitebex.apex.services.view.GlobalConstantsService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.customerconfig.client.WriteableCustomerConfigClient;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CustomerConfigRegistrationService {
	/**
	 * Simple data class to hold HTTP(S) webserverUrl parts with no path or query.
	 */
	static class WebserverUrlParts {
		private static final Pattern URL =
			Pattern.compile("^(https?)://([^:^/]+)/?$", Pattern.CASE_INSENSITIVE);
		private static final Pattern URL_W_PORT =
			Pattern.compile("^(https?)://([^:^/]+):(\\d+)/?$", Pattern.CASE_INSENSITIVE);

		/** The protocol, aka scheme, of the webserverUrl - http or https */
		public final String protocol;

		/** The hostname, without protocol or port or a path. */
		public final String hostname;

		/** The port.  -1 if absent. */
		public final int port;

		final boolean hasPort;

		WebserverUrlParts(String webserverUrl) {
			Matcher m;

			// URL is tried first; a URL with a port never matches it, because the hostname class
			// excludes ':'.
			if ((m = URL.matcher(webserverUrl)).matches()) {
				// Matching ignores case, so the protocol is kept as written, e.g. "HTTPS".
				this.protocol = m.group(1);
				this.hostname = m.group(2);
				this.port = -1;
				this.hasPort = false;
			} else if ((m = URL_W_PORT.matcher(webserverUrl)).matches()) {
				this.protocol = m.group(1);
				this.hostname = m.group(2);
				this.port = Integer.parseInt(m.group(3));
				this.hasPort = true;
			} else {
				throw new TelviRoRuntimeException("Invalid webserverUrl: " + webserverUrl);
			}
		}
	}

	static class CustomerEndpointInfo {
		final String customerHostname;
		final String customerWebserverUrl;

		CustomerEndpointInfo(String customerHostname, String customerWebserverUrl) {
			this.customerHostname = customerHostname;
			this.customerWebserverUrl = customerWebserverUrl;
		}
	}

	private static final FormattedLogging logger = FormattedLogging.getLogger(CustomerConfigRegistrationService.class);
	private static final String SCHEME_SEPARATOR = "://";
	private WriteableCustomerConfigClient writeableCustomerConfigClient;
	private CustomerConfigClient customerConfigClient;
	private EnvironmentDetailsService environmentDetailsService;
	private GlobalConstantsService globalConstantsService;
	private CompanyConstantService companyConstantService;

	public void setCustomerConfigClient(CustomerConfigClient customerConfigClient) {
		this.customerConfigClient = customerConfigClient;
	}

	public void setWriteableCustomerConfigClient(WriteableCustomerConfigClient customerConfigClient) {
		this.writeableCustomerConfigClient = customerConfigClient;
	}

	public void setEnvironmentDetailsService(EnvironmentDetailsService environmentDetailsService) {
		this.environmentDetailsService = environmentDetailsService;
	}

	public void setGlobalConstantsService(GlobalConstantsService globalConstantsService) {
		this.globalConstantsService = globalConstantsService;
	}

	public void setCompanyConstantService(CompanyConstantService companyConstantService) {
		this.companyConstantService = companyConstantService;
	}

	private String getHostnameSuffix(Organization org) {
		return companyConstantService.getConstantValue(org, ConstantKey.HOSTNAME_SUFFIX);
	}

	private String getWebServerUrlTemplate(Organization org) {
		return companyConstantService.getConstantValue(org, ConstantKey.WEBSERVERURL_TEMPLATE);
	}

	/**
	 * Creates a CustomerEndpointInfo from the provided Organization (the one being converted to a customer) and prefix.
	 *
	 * @param org Organization to create the CustomerEndpointInfo from.
	 * @param hostnamePrefix Hostname prefix to combine with the HOSTNAME_SUFFIX to make the full hostname.
	 *
	 * @return a CustomerEndpointInfo object matching the provided prefix.
	 */
	CustomerEndpointInfo toCustomerEndpointInfo(Organization org, String hostnamePrefix) {
		String hostnameSuffix = getHostnameSuffix(org);
		String webserverUrlTemplate = getWebServerUrlTemplate(org);

		String customerHostname;
		String customerWebserverUrl;

		if (StringUtils.isNotBlank(hostnameSuffix) && StringUtils.isNotBlank(webserverUrlTemplate)) {
			customerHostname = hostnamePrefix + "." + hostnameSuffix;
			customerWebserverUrl = String.format(webserverUrlTemplate,  customerHostname);
		} else {
			// Fall back to building the hostname and URL from the global webserver URL.
			logger.error("The required HOSTNAME_SUFFIX or WEBSERVERURL_TEMPLATE customer config settings are missing!");
			String globalWebserverUrl = globalConstantsService.getWebserverURL();
			WebserverUrlParts globalWebserverUrlParts = new WebserverUrlParts(globalWebserverUrl.trim());
			customerHostname = hostnamePrefix + "." + globalWebserverUrlParts.hostname;
			customerWebserverUrl = globalWebserverUrlParts.protocol + SCHEME_SEPARATOR + customerHostname;

			if (globalWebserverUrlParts.hasPort) {
				customerWebserverUrl += ":" + globalWebserverUrlParts.port;
			}
		}

		return new CustomerEndpointInfo(customerHostname, customerWebserverUrl);
	}

	/**
	 * Creates a customer endpoint mapping for a new org
	 * @param org new org that is being created that we need to create hostnames for
	 */
	public void createCustomer(Organization org, String envType) {
		CustomerEndpointInfo customerEndpointInfo = toCustomerEndpointInfo(org, org.getHostnamePrefix());

		// Company constants are set before the hostname is created.
		companyConstantService.setConstantValue(org, ConstantKey.WEBSERVERURL.name(), customerEndpointInfo.customerWebserverUrl);

		this.createCustomer(
			org,
			customerEndpointInfo.customerHostname,
			envType,
			environmentDetailsService.getEnvName(),
			environmentDetailsService.getEnvDataCenter()
		);
	}

	private void createCustomer(Organization org, String customerHostname, String envType, String instance, String envDataCenter) {
		String customerIdString = org.getCustomerId().toString();

		try {
			// The instance mapping is created before the hostname; a hostname failure does not
			// remove the mapping.
			writeableCustomerConfigClient.setCustomerInstanceMapping(customerIdString, envType, instance);
		} catch (NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			throw new TelviRoRuntimeException("Error mapping customer to instance");
		}

		try {
			writeableCustomerConfigClient.createHostname(customerIdString, customerHostname, customerHostname);
		} catch (AlreadyExistsCustomerConfigException | OtherCustomerConfigException e) {
			throw new TelviRoRuntimeException("Error creating hostname");
		}
	}

	/**
	 * customerHostname only appears in the error message; the hostnames to delete come from the
	 * customer summary.
	 */
	public void deleteCustomerHostnameAndInstanceMapping(UUID customerId, String customerHostname, AuditDecomInstance auditDecomInstance) {
		try {
			// Retrieve the customer summaries to find all hostnames associated with the customer.
			Optional<CustomerSummary> summary = customerConfigClient.getCustomerSummaries()
					.stream()
					.filter(t -> t.getCustomerId().equals(customerId.toString()))
					.findAny();

			// Delete the hostnames for the customer.
			if(summary.isPresent()) {
				for(String hostname : summary.get().getHostnames()) {
					// A failed hostname deletion throws before the audit and before the mapping is
					// deleted.
					writeableCustomerConfigClient.deleteHostname(hostname);
					logger.info(String.format("Removed hostname customerId=%s hostname=%s", customerId, hostname));
				}
			}

			// Audit before deleting the customer instance mapping
			auditDecomInstance.audit("deletedCustomerHostnameAndInstanceMapping");

			// Delete the customer instance mapping
			writeableCustomerConfigClient.deleteCustomerInstanceMapping(customerId.toString());
		} catch (NotFoundCustomerConfigException | OtherCustomerConfigException e) {
			throw new TelviRoRuntimeException(String.format("Error deleting customer instance mapping. customerId=%s hostname=%s", customerId, customerHostname));
		}
	}

	public void updateCustomer(final Organization updatedOrg, String oldCustomerHostname, String oldHostnamePrefix, String newHostnamePrefix, OrganizationService orgService) {

		// Make all hostnames lower case.
		oldCustomerHostname = oldCustomerHostname.toLowerCase();
		oldHostnamePrefix = oldHostnamePrefix.toLowerCase();
		newHostnamePrefix = newHostnamePrefix.toLowerCase();

		try {
			// The hostname is renamed first, so a failure after this point leaves the new hostname
			// in place.
			writeableCustomerConfigClient.updateHostnamePrefix(oldCustomerHostname, newHostnamePrefix);
		} catch (NotFoundCustomerConfigException | OtherCustomerConfigException | AlreadyExistsCustomerConfigException e) {
			throw new TelviRoRuntimeException("Error updating hostname prefix", e);
		}

		orgService.moveCompanyConstants(updatedOrg, newHostnamePrefix, oldHostnamePrefix);

		// Update the WEBSERVERURL company constant to the new prefix.
		String existingWebserverUrl = companyConstantService.getConstantValue(updatedOrg, ConstantKey.WEBSERVERURL);
		// Throws only after the hostname and company constants have already been moved.
		if (existingWebserverUrl == null) {
			String errorMsg = "Unable to construct new WEBSERVERURL value " +
					"newHostnamePrefix=" + newHostnamePrefix +
					" oldHostnamePrefix=" + oldHostnamePrefix +
					" existingWebserverUrl=" + existingWebserverUrl +
					" org.hostnamePrefix=" + updatedOrg.getHostnamePrefix();
			throw new TelviRoRuntimeException(errorMsg);
		}

		existingWebserverUrl = existingWebserverUrl.toLowerCase();
		final String newCompanyWebserverUrl;
		if (existingWebserverUrl.matches("^http[s]{0,1}://" + oldHostnamePrefix + "[.].*$")) {
			// Remove the old hostname and install the new one.
			newCompanyWebserverUrl = existingWebserverUrl.replaceFirst(oldHostnamePrefix, newHostnamePrefix);
		} else if (existingWebserverUrl.matches("^http[s]{0,1}://" + newHostnamePrefix + "[.].*$")) {
			// Already on the new prefix, so keep it as is.
			newCompanyWebserverUrl = existingWebserverUrl;
		} else {
			// The look-behind keeps the scheme and inserts the prefix right after "://".
			newCompanyWebserverUrl = existingWebserverUrl.replaceFirst("(?<=https?)://", "://" + newHostnamePrefix + ".");
		}

		companyConstantService.setConstantValue(updatedOrg, ConstantKey.WEBSERVERURL.name(), newCompanyWebserverUrl);
	}

	/**
	 * Convenience function for getting the hostname portions of the webserverUrl.
	 * @param webserverUrl the WEBSERVERURL company constant value with or without a port
	 * @return the hostname matching the host portion of the webserverUrl
	 */
	public static String getHostnamePart(String webserverUrl){
		// Throws TelviRoRuntimeException for URLs with a path, query or an invalid shape.
		return new WebserverUrlParts(webserverUrl).hostname;
	}
}
