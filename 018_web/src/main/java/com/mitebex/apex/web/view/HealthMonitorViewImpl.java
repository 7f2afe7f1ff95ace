/*
 * Presents the health monitor component's settings as typed bean properties over the generic
 * configuration parameters inherited from NodeComponentViewImpl. Each getter reads one
 * ConfigurationParameterKey through the inherited string, int, long or boolean accessor. Each
 * setter writes the value's string form, or purges every stored value for that key when given
 * null, so null means "not configured" rather than an empty entry. The properties cover the
 * executable, mail settings, notification target, service-provider failure handling and NM_
 * sampling thresholds. They share only the inherited parameter store and need no particular call
 * order.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

public class HealthMonitorViewImpl extends NodeComponentViewImpl {

	public HealthMonitorViewImpl() {
		// Fixing the type here makes every instance a HEALTH_MONITOR component without the caller
		// having to set it.
		this.setType(ComponentType.HEALTH_MONITOR);
	}

	// EXECUTABLE /////////////////////////////////////////////////////////////

	public String getHealthMonitorExecutable() {
		return this.getStringValue(ConfigurationParameterKey.HM_EXECUTABLE);
	}

	public void setHealthMonitorExecutable(String healthMonitorExecutable) {
		// Null purges the key instead of storing a null; strings are stored as given, with no
		// trimming or validation in this class.
		if (healthMonitorExecutable == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_EXECUTABLE);
		} else {
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_EXECUTABLE, healthMonitorExecutable);
		}
	}

	// MAIL SENDER ///////////////////////////////////////////////////////////

	public String getHealthMonitorMailSender() {
		return this.getStringValue(ConfigurationParameterKey.HM_MAIL_SENDER);
	}

	public void setHealthMonitorMailSender(String healthMonitorMailHost) {
		// Writes HM_MAIL_SENDER under the same rule: null purges, anything else is stored
		// unchanged.
		if (healthMonitorMailHost == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_MAIL_SENDER);
		} else {
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_MAIL_SENDER, healthMonitorMailHost);
		}
	}

	// MAIL HOST //////////////////////////////////////////////////////////////

	public String getHealthMonitorMailHost() {
		return this.getStringValue(ConfigurationParameterKey.HM_MAIL_HOST);
	}

	public void setHealthMonitorMailHost(String healthMonitorMailHost) {
		// Same store-or-purge rule on HM_MAIL_HOST, which is a separate key from the mail sender,
		// so the two can differ.
		if (healthMonitorMailHost == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_MAIL_HOST);
		} else {
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_MAIL_HOST, healthMonitorMailHost);
		}
	}

	// MAIL PORT //////////////////////////////////////////////////////////////

	public Integer getHealthMonitorMailPort() {
		// Read back through getIntValue, so a port the setter below stored as decimal text comes
		// back as an Integer.
		return this.getIntValue(ConfigurationParameterKey.HM_MAIL_PORT);
	}

	public void setHealthMonitorMailPort(Integer healthMonitorMailPort) {
		if (healthMonitorMailPort == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_MAIL_PORT);
		} else {
			// The port is stored as decimal text, e.g. 25 becomes "25".
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_MAIL_PORT, (healthMonitorMailPort != null ? healthMonitorMailPort.toString() : null));
		}
	}

	// MAIL RECIPIENT /////////////////////////////////////////////////////////

	public String getHealthMonitorMailRecipient() {
		return this.getStringValue(ConfigurationParameterKey.HM_MAIL_RECIPIENT);
	}

	public void setHealthMonitorMailRecipient(String healthMonitorMailRecipient) {
		// Only one recipient string is held; whatever separator it contains is stored as given.
		if (healthMonitorMailRecipient == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_MAIL_RECIPIENT);
		} else {
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_MAIL_RECIPIENT, healthMonitorMailRecipient);
		}
	}
	
	// HEALTH MONITOR NOTIFICATION TARGET ///////////////////////////////

	public String getHealthMonitorNotificationTarget() {
		return this.getStringValue(ConfigurationParameterKey.HM_NOTIFICATION_TARGET);
	}

	public void setHealthMonitorNotificationTarget(String healthMonitorNotificationTarget) {
		// Null clears HM_NOTIFICATION_TARGET entirely, so the getter afterwards reads whatever
		// getStringValue returns for a missing key.
		if (healthMonitorNotificationTarget == null) {
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_NOTIFICATION_TARGET);
		} else {
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_NOTIFICATION_TARGET, healthMonitorNotificationTarget);
		}
	}

	// SERVICE PROVIDER FAILURE THRESHOLD //////////////////////////////////////

	public Long getServiceProviderFailureThreshold() {
		// Thresholds and periods are held as text and converted back to Long by getLongValue.
		return this.getLongValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_THRESHOLD);
	}

	public void setServiceProviderFailureThreshold(Long threshold) {
		if(threshold != null){
			// Non-null values are written with toString, e.g. 3L is stored as "3"; null takes the
			// else branch and purges the key.
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_THRESHOLD, threshold.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_THRESHOLD);
		}
	}

	// IA HEARTBEAT FAILURE THRESHOLD ///////////////////////////////////////////

	public Long getHealthMonitorIAHeartbeatFailureThreshold() {
		return this.getLongValue(ConfigurationParameterKey.HM_IA_HEARTBEAT_FAILURE_THRESHOLD);
	}

	public void setHealthMonitorIAHeartbeatFailureThreshold(Long threshold) {
		// Same store-or-purge pattern as the service provider threshold but on its own key, so the
		// two thresholds are set independently.
		if(threshold != null){
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_IA_HEARTBEAT_FAILURE_THRESHOLD, threshold.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_IA_HEARTBEAT_FAILURE_THRESHOLD);
		}
	}

	// SERVICE PROVIDER FAILURE CHECK PERIOD ///////////////////////////////////

	public Long getServiceProviderFailureCheckPeriod() {
		return this.getLongValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD);
	}

	public void setServiceProviderFailureCheckPeriod(Long checkPeriod) {
		if(checkPeriod != null){
			// The period is stored as the Long's decimal text, e.g. 600L becomes "600", with no
			// unit conversion here.
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD, checkPeriod.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD);
		}
	}

	// SERVICE PROVIDER FAILURE SUPPRESSION PERIOD /////////////////////////////

	public Long getServiceProviderFailureSuppressionPeriod() {
		return this.getLongValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD);
	}

	public void setServiceProviderFailureSuppressionPeriod(Long suppressionPeriod) {
		if(suppressionPeriod != null){
			// No range check is made here: zero or negative values are stored as their text just
			// like positive ones.
			this.setConfigurationParameterValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD, suppressionPeriod.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD);
		}
	}

	// SERVICE PROVIDER NOTIFICATIONS ENABLED /////////////////////////////////

	public Boolean getEnableServiceProviderNotifications() {
		return this.getBooleanValue(ConfigurationParameterKey.HM_ENABLE_SERVICE_PROVIDER_NOTIFICATIONS);
	}

	public void setEnableServiceProviderNotifications(Boolean enable) {
		// Unlike the other setters there is no purge branch; the value is always written as "true"
		// or "false" via toString.
		this.setConfigurationParameterValue(ConfigurationParameterKey.HM_ENABLE_SERVICE_PROVIDER_NOTIFICATIONS, enable.toString());
	}
	
	// NODE NETWORK MONITOR SAMPLE FREQUENCY ////////////////////////////////

	public Long getNodeNMSampleFrequency() {
		// The NM_ keys live in the same parameter store as the HM_ keys, so this view edits them
		// alongside the health monitor settings.
		return this.getLongValue(ConfigurationParameterKey.NM_SAMPLE_FREQUENCY);
	}

	public void setNodeNMSampleFrequency(Long nodeNMSampleFrequency) {
		if(nodeNMSampleFrequency != null){
			// Same pattern: decimal text on a non-null value, purge on null.
			this.setConfigurationParameterValue(ConfigurationParameterKey.NM_SAMPLE_FREQUENCY, nodeNMSampleFrequency.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.NM_SAMPLE_FREQUENCY);
		}
	}

	// NODE NETWORK MONITOR AGGREGATION PERIOD ////////////////////////////////

	public Long getNodeNMAgregationPeriod() {
		return this.getLongValue(ConfigurationParameterKey.NM_AGGREGATION_PERIOD);
	}

	public void setNodeNMAgregationPeriod(Long nodeNMAgregationPeriod) {
		if(nodeNMAgregationPeriod != null){
			// Stored under NM_AGGREGATION_PERIOD; the accessor names are spelled differently from
			// the key, so search by key when tracing it.
			this.setConfigurationParameterValue(ConfigurationParameterKey.NM_AGGREGATION_PERIOD, nodeNMAgregationPeriod.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.NM_AGGREGATION_PERIOD);
		}
	}

	// NODE NETWORK MONITOR LATENCY THRESHOLD ////////////////////////////////

	public Long getNodeNMLatencyThreshold() {
		return this.getLongValue(ConfigurationParameterKey.NM_LATENCY_THRESHOLD);
	}

	public void setNodeNMLatencyThreshold(Long nodeNMLatencyThreshold) {
		if(nodeNMLatencyThreshold != null){
			// The latency and drop thresholds below each use their own key and the same
			// store-or-purge rule.
			this.setConfigurationParameterValue(ConfigurationParameterKey.NM_LATENCY_THRESHOLD, nodeNMLatencyThreshold.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.NM_LATENCY_THRESHOLD);
		}
	}

	// NODE NETWORK MONITOR DROP THRESHOLD ////////////////////////////////

	public Long getNodeNMDropThreshold() {
		return this.getLongValue(ConfigurationParameterKey.NM_DROP_THRESHOLD);
	}

	public void setNodeNMDropThreshold(Long nodeNMDropThreshold) {
		if(nodeNMDropThreshold != null){
			// Stored as text, e.g. 5L becomes "5"; null purges NM_DROP_THRESHOLD.
			this.setConfigurationParameterValue(ConfigurationParameterKey.NM_DROP_THRESHOLD, nodeNMDropThreshold.toString());
		}
		else{
			this.purgeConfigurationParameterValues(ConfigurationParameterKey.NM_DROP_THRESHOLD);
		}
	}
}
