/*
 * Accessor contract for the stored checksum row; LicenseIdentificationChecksumImpl holds the
 * fields, and every property is both readable and settable.
 */
package com.mitebex.apex.licensing;

import java.util.Date;

/**
 * The stored identification checksum of the installation: the encoded message the licenses are
 * checked against, and the install date.
 */
public interface LicenseIdentificationChecksum {

	long getId();

	void setId(long id);

	String getEncodedMessage();

	void setEncodedMessage(String encodedMessage);

	Date getInstallDate();

	void setInstallDate(Date installDate);
}
