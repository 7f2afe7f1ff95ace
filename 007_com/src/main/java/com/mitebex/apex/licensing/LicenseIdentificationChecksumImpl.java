/*
 * Plain bean for the checksum row; id, encoded message and install date are stored as given, with
 * no validation, and only the encoded message feeds the equates list.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;

import java.util.Date;
import java.util.List;

/**
 * The identification checksum row of the license tables.
 */
public class LicenseIdentificationChecksumImpl extends TelviRoObject implements LicenseIdentificationChecksum {

	private long id;
	private String encodedMessage;
	private Date installDate;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getEncodedMessage() {
		return encodedMessage;
	}

	@Override
	public void setEncodedMessage(String encodedMessage) {
		this.encodedMessage = encodedMessage;
	}

	@Override
	public Date getInstallDate() {
		return installDate;
	}

	@Override
	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	@Override
	public List<Object> registerMyEquates() {
		// Lists only the encoded message, so two rows that differ just in id or install date give
		// the same equates list.
		return createEquatesList(new Object[] { getEncodedMessage() });
	}
}
