/*
 * Rebuilds a License from an encoded string, and an install time from its own encoded string,
 * using the LicenseSecurity base for the decoder, toggleScramble, xor and createCRC32Checksum.
 * Both methods read fixed fields through DataInputStream: an int key, fields each passed through
 * xor with that key, then a checksum that must equal one recomputed from the decoded values. A
 * mismatch throws TelviRoInvalidLicenseException, and IOException or IllegalArgumentException
 * becomes TelviRoInvalidDataException. The decoded license gets component, value, expiry and the
 * original string; id, status and install date stay unset.
 */
package com.mitebex.apex.licensing.encryption;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseImpl;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.foundation.utility.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public class LicenseComponentDecoder extends LicenseSecurity {

	public License decode(String encodedLicense) {
		// Empty input is rejected before any decoding, with TelviRoInvalidArgumentException rather
		// than the data exception.
		if (StringUtility.isEmptyString(encodedLicense)) 
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_CODE));
		}

		License license = new LicenseImpl();
		license.setEncodedLicense(encodedLicense);

		byte[] decryptedLicenseCode = null;

		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		try {
			// toggleScramble runs before decoding here but not in decodeInstallDate, so the two
			// encoded forms are not interchangeable.
			decryptedLicenseCode = getDecoder().decode(
					toggleScramble(encodedLicense));
			byteIn = new ByteArrayInputStream(decryptedLicenseCode);
			dataIn = new DataInputStream(byteIn);
		
			// Layout is int key, int component id, int value, long expiry, long checksum, 28 bytes
			// in all; shorter input makes the reads throw EOFException, an IOException.
			int XORKey = dataIn.readInt();

			int licensedComponentId = xor(dataIn.readInt(), XORKey);
			int valueAmount = xor(dataIn.readInt(), XORKey);
			long expiryTime = xor(dataIn.readLong(), XORKey);
			// Zero becomes a null expiry, which LicenseImpl treats as permanent, and the checksum
			// is checked against that null.
			Date expiry = (expiryTime == 0 ? null : new Date(expiryTime));
			
			long checksum = xor(dataIn.readLong(), XORKey);
			boolean validationResult = validate(checksum, XORKey,
							    licensedComponentId, valueAmount,
							    expiry);

			if (!validationResult) {
				throw new TelviRoInvalidLicenseException(
						logString(LogMessages.INVALID_LICENS));
			}
		
			// Component, value and expiry are set only after the checksum matches.
			license.setLicensedComponent(LicensedComponent.valueOf(licensedComponentId));
			license.setValue(new Integer(valueAmount));
			license.setExpiry(expiry);
 
			return license;
		}
		catch (IOException | IllegalArgumentException e) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_LICENS_CODE, e));
		}
		finally {
			// Close failures are only logged, so they never replace the returned license or the
			// exception in flight.
			try {
				if (dataIn != null) {
					dataIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
			} catch (IOException ioe) {
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
			}
		}
	}

	public long decodeInstallDate(String installDateEncoded) {
		long dateAsLong = 0L;
		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		try {
			byteIn = new ByteArrayInputStream(getDecoder().decode(
				installDateEncoded));
			dataIn = new DataInputStream(byteIn);
			
			int XORKey = dataIn.readInt();
			// Layout is int key, long date, long checksum, 20 bytes; the checksum covers only the
			// date.
			dateAsLong = xor(dataIn.readLong(), XORKey);
			long checksum = xor(dataIn.readLong(), XORKey);
			boolean validationResult = validateInstallDate(checksum, dateAsLong);
			if (!validationResult) {
				throw new TelviRoInvalidLicenseException(
					logString(LogMessages.INVALID_LICENS));
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DATE, e));
		}
		finally {
			try {
				if (dataIn != null) {
					dataIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
			} catch (IOException ioe) {
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
			}			
		}
		return dateAsLong;
	}

	private boolean validateInstallDate(long checksum, long installDate) {
		return (checksum == createCRC32Checksum(installDate));
	}

	private boolean validate(long checksum, int XORKey,
			Integer licensedComponentId, Integer valueAmount, Date expiry) {
		return (checksum == createCRC32Checksum(XORKey, licensedComponentId,
				valueAmount, expiry));
	}

}
