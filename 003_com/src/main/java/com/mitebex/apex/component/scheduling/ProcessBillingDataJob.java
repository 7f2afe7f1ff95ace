/*
 * Runs as a Quartz stateful job that aggregates billing data through the billing data service, but
 * only while the notification billing component is licensed. Unlicensed runs log and return
 * without touching the billing service or message bus. Licensed runs log a start line, the number
 * of records added and an end line. A failure is logged and posted to the message bus, and the end
 * line is still logged afterward. All three collaborators are injected through setters.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.BillingDataService;
import com.mitebex.apex.services.messaging.BillingDataProcessingErrorMessage;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.component.communication.MessageBus;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * This job will process the billing information.
 * 
 */
public class ProcessBillingDataJob extends TelviRoObject implements
		StatefulJob {

	private BillingDataService billingDataService;
	private MessageBus messageBus;
	private LicenseService licenseService;

	/**
	 * 
	 * @param messageBus
	 *            - messageBus to send messages
	 */
	public void setMessageBus(MessageBus messageBus) {
		this.messageBus = messageBus;
	}

	/**
	 * 
	 * @param billingDataService
	 *            - billing data service to use to aggregate the billing data
	 */
	public void setBillingDataService(BillingDataService billingDataService) {
		this.billingDataService = billingDataService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(JobExecutionContext context) {

		// The licensed components are fetched on every execution rather than cached in this job.
		if (!getLicenseService().getAllLicensedComponents().contains(
				LicensedComponent.HAS_NOTIFICATION_BILLING)) {
			logInfo(LogMessages.PROCESS_BILLING_DATA_UNLICENSED);
			return;
		}

		logInfo(LogMessages.PROCESS_BILLING_DATA_START);

		try {
			long numberOfBillingRecordsAdded = billingDataService
					.processBillingData();

			logInfo(LogMessages.PROCESS_BILLING_DATA_ADDED,
					numberOfBillingRecordsAdded);
		} catch (Exception e) {
			logThrowable(e, LogMessages.PROCESS_BILLING_DATA_ERROR);
			// The exception is not rethrown, so the scheduler sees a normal return and the failure
			// is reported only through the log and this bus message.
			messageBus.post(new BillingDataProcessingErrorMessage(e));
		}

		logInfo(LogMessages.PROCESS_BILLING_DATA_END);
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
}
