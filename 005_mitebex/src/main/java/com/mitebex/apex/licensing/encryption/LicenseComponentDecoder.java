/*
 * Turns an encoded license string back into a License, and an encoded install date back into a
 * timestamp. decode undoes the scramble and decodes the text to bytes. It then reads a fixed
 * binary record whose fields are XOR-masked with a leading key, and accepts the record only when
 * the stored checksum matches one recomputed from the unmasked fields. decodeInstallDate reads a
 * shorter record the same way but has no scramble step. Read or decode failures surface as
 * TelviRoInvalidDataException, and checksum mismatches as TelviRoInvalidLicenseException.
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

/**
 * A class used to decrypt LicenseComponents
 */
public class LicenseComponentDecoder extends LicenseSecurity {

	public License decode(String encodedLicense) {

		// Input that isEmptyString flags is rejected before any decoding, so it is reported as a
		// bad argument rather than as corrupt data.
		if (StringUtility.isEmptyString(encodedLicense)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_CODE));
		}

		LicenseImpl licenseComponentModel = new LicenseImpl();
		byte[] decryptedLicenseCode = null;

		ByteArrayInputStream byteIn = null;	
		DataInputStream dataIn = null;	

		try {

			// first, toggle scrambled string
			encodedLicense = toggleScramble(encodedLicense);

			// The record read below is int key, int component id, int value, long expiry and long
			// checksum, with all but the key XORed with it, 28 bytes in total. Shorter input ends
			// in an EOFException, which is an IOException and is rewrapped by the catch below.
			decryptedLicenseCode = 
				getDecoder().decode(encodedLicense);

			byteIn = new ByteArrayInputStream(decryptedLicenseCode);
			dataIn = new DataInputStream(byteIn);

			// get XOR key and use it
			int XORKey = dataIn.readInt();
			int licensedComponentId = xor(dataIn.readInt(), XORKey);
			int value = xor(dataIn.readInt(), XORKey);

			long expiryTime = xor(dataIn.readLong(), XORKey);
			Date expiry = null;
			if (expiryTime != 0) {  // 0 indicates no expiry
				expiry = new Date(expiryTime);
			}

			long checksum = xor(dataIn.readLong(), XORKey);

			// The checksum covers the key as well as the fields, and it is computed with a null
			// expiry when 0 was encoded, so a record only validates if it was hashed the same way.
			boolean validationResult = 
				validate(checksum, XORKey, licensedComponentId, value, expiry);

			if (!validationResult) {
				throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LICENS));
			}

			// Fields are copied into the model only after the checksum passes, so a record that
			// fails validation never yields a License.
			licenseComponentModel.setLicensedComponent(LicensedComponent.valueOf(licensedComponentId));
			licenseComponentModel.setValue(new Integer(value));
			licenseComponentModel.setExpiry(expiry);
			return licenseComponentModel;			
		}
		catch (IOException | IllegalArgumentException e) {
			TelviRoInvalidDataException licensingException = 
				new TelviRoInvalidDataException(logString(LogMessages.INVALID_LICENS_CODE, e));
			throw licensingException;
		}
		finally {		
			try {
				// streams stay null when decoding failed before they were opened
				if (dataIn != null) {
					dataIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
			} 
			catch (IOException e) {
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
			}
		}
	}
	
	public long decodeInstallDate(String installDateEncoded) {
		ByteArrayInputStream byteIn = null;	
		DataInputStream dataIn = null;	
		
		try {
			// The install-date record is int key, long date and long checksum, 20 bytes in total,
			// and unlike decode it gets no toggleScramble step.
			byteIn = new ByteArrayInputStream(getDecoder().decode(installDateEncoded));
			dataIn = new DataInputStream(byteIn);
			
			// get XOR key and use it
			int XORKey = dataIn.readInt();
			long installDate = xor(dataIn.readLong(), XORKey);

			long checksum = xor(dataIn.readLong(), XORKey);
		
			// Here the checksum covers only the date, not the key.
			if (!validateInstallDate(checksum, installDate)) {
				throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LICENS));
			}
			
			return installDate;
		} catch (IOException | IllegalArgumentException e) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DATE, e));
		} finally {
			try {
				// streams stay null when decoding failed before they were opened
				if (dataIn != null) {
					dataIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
			}
			catch (IOException e) {
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
			}
		}
	}
	
	private boolean validateInstallDate(long checksum, long installDate) {
		
		if (checksum != createCRC32Checksum(installDate)) {
			return false;
		}
		return true;
	}

	private boolean validate(long checksum, int XORKey, Integer licensedComponentId,
							 Integer value, Date expiry) {
		if (checksum != createCRC32Checksum(XORKey, licensedComponentId, value, expiry)) {
			return false;
		}
		return true;
	}
}
