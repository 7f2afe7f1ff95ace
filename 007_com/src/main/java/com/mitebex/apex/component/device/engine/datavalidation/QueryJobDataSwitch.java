/*
 * Checks query-job content per message protocol, with one method for each data-validation type.
 * Only the SNPP and WCTP cases examine anything. They read content fields named by the decoded
 * FIELD_NAMES and throw TelviRoInvalidDataException, with its message built by LogDispatcher, when
 * a check fails. All other cases accept any data.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.LogDispatcher;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

final class QueryJobDataSwitch implements DeviceEngineDataSwitch {

	// content field names of the query job, stored encoded
	private static final String[] FIELD_NAMES = { decode(""), decode("") };

	/**
	 * Enclosing validation object, set once by the constructor.
	 */
	final AbstractDEDataValidation outer;

	QueryJobDataSwitch(AbstractDEDataValidation outer) {
		this.outer = outer;
	}

	/**
	 * XORs each character with a mask picked by its index modulo 5, so applying it twice returns
	 * the input; the result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 68;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 34;
					break;
				default:
					mask = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/* email message */
	public void caseEmailData(EmailDataValidation emailData) {
	}

	/* mapi message */
	public void caseMapiData(MapiDataValidation mapiData) {
	}

	/* snpp message */
	public void caseSnppData(SnppDataValidation snppData) {
		List claimInfo = snppData.getQueryJob().getContentListField(FIELD_NAMES[1]);
		// Exactly two list entries are required; a null list or any other size, including zero, is
		// rejected.
		if (claimInfo == null || claimInfo.size() != 2) {
			throw new TelviRoInvalidDataException(
					LogDispatcher.getInstance().logString(LogMessages.SNPP_INVALID_CLAIM, new Object[0]));
		}
	}

	/* wctp message */
	public void caseWctpData(WctpDataValidation wctpData) {
		LiveNotification queryJob = wctpData.getQueryJob();
		
		// Both fields are read before either check, so when both are bad the list check runs first
		// and its error is the one thrown.
		List claimInfo = queryJob.getContentListField(FIELD_NAMES[1]);
		String fromProcess = queryJob.getContentStringField(FIELD_NAMES[0]);
		
		// check the format of pin
		if (claimInfo == null || claimInfo.size() != 1) {
			throw new TelviRoInvalidDataException(
					LogDispatcher.getInstance().logString(LogMessages.WCTP_INVALID_CLAIM, new Object[0]));
		}
		// check From field
		if (StringUtility.isEmptyString(fromProcess)) {
			throw new TelviRoInvalidDataException(
					LogDispatcher.getInstance().logString(LogMessages.WCTP_EMPTY_SENDER, new Object[0]));
		}
	}

	/* tap message */
	public void caseTapData(TapDataValidation tapData) {
	}

	/* gsm message */
	public void caseGsmData(GsmDataValidation gsmData) {
	}

	/* pucp message */
	public void casePucpData(PucpDataValidation pucpData) {
	}
	
	/* sucp message */
	public void caseSucpData(SucpDataValidation sucpData) {
	}

	/**
	 * As with the other empty cases, no SMPP check is made, so every SMPP query job passes.
	 */
	public void caseSmppData(SmppDataValidation smppData) {
	}

	@Override
	public void caseJabberData(JabberDataValidation jabberData) {
		
	}

	@Override
	public void caseGenericData(GenericDataValidation genericData) {
		
	}
}
