/*
 * Runs one billing pass. When isVersionSaas or isVersionPaas holds, it asks BillingDataDAO to fill
 * notification billing rows and then voice billing rows, and returns the sum of the two counts.
 * With neither flag set, it logs a message and returns 0 without touching the DAO.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.BillingDataDAO;
import com.mitebex.apex.services.view.LicenseService;

public class BillingDataServiceImpl extends TelviRoObject implements BillingDataService {

	private BillingDataDAO billingDataDAO;
	private LicenseService licenseService;

	public BillingDataServiceImpl() {
	}

	public void setBillingDataDAO(BillingDataDAO billingDataDAO) {
		this.billingDataDAO = billingDataDAO;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	public int processBillingData() {
		// Either flag is enough: for example, Saas false and Paas true goes to the else branch.
		if (!licenseService.getLicenseComponentRegistry().isVersionSaas() && !licenseService.getLicenseComponentRegistry().isVersionPaas()) {
			logInfo(LogMessages.PROCESS_BILLING_MSP_NOT_INSTALLED, new Object[] {});
			return 0;
		} else {
			// Notifications run before voice; if the notification step throws, voice billing is
			// not attempted.
			int insertedRowsNotifications = addNotificationBillingItems();
			int insertedRowsVoice = addVoiceBillingItems();
			return insertedRowsNotifications + insertedRowsVoice;
		}
	}

	private int addVoiceBillingItems() {
		return billingDataDAO.populateVoiceBilling();
	}

	private int addNotificationBillingItems() {
		// The start and end messages wrap only the notification step, and the end message carries
		// the inserted count.
		logInfo(LogMessages.PROCESS_BILLING_DATA_BATCH_START, new Object[] {});
		int numRowsInserted = billingDataDAO.populateBillingData();
		logInfo(LogMessages.PROCESS_BILLING_DATA_BATCH_END, new Object[] { numRowsInserted });
		return numRowsInserted;
	}
}
