package com.mitebex.foundation.licensing.encryption;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidStateException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.licensing.LogMessages;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.Base64;

/**
 * Security Operations for the Licensing System
 * 
 */
public class LicenseSecurity extends FoundationObject {

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
	public static int z;
	private static final String[] NAMES;

	/**
	 * Generates an XOR key seeded with the current system time
	 * 
	 * @return the random number
	 */
	public int generateXORKey() {
		return new Random(System.currentTimeMillis()).nextInt();
	}

	/**
	 * Wrapper around the exclusive or method with integers
	 * 
	 * @param one
	 *            the first integer
	 * @param two
	 *            the second integer
	 * @return one ^ two
	 */
	public int xor(int one, int two) {
		return one ^ two;
	}

	/**
	 * Wrapper around exclusive or method with integer key
	 * 
	 * @param data
	 *            the data to xor
	 * @param xor
	 *            the key to xor
	 * @return data ^ xor
	 */
	public long xor(long data, int xor) {
		return data ^ xor;
	}

	/**
	 * Wrapper around exclusive or method with an integer key
	 * 
	 * @param data
	 *            the byte[] data structure [if the data is a string, use .getBytes();
	 * @param xor
	 *            the key to apply
	 * @return byte[] of exclusive or values
	 */
	public byte[] xor(byte[] data, int xor) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) (data[i] ^ xor);
		}
		return bytes;
	}

	/**
	 * Swaps each adjacent pair of bytes in the string's default-charset encoding; a
	 * trailing odd byte stays in place
	 */
	public String toggleScramble(String data) {
		byte[] dataBytes = data.getBytes();
		for (int i = 1; i <= dataBytes.length; i++) {
			if (i % 2 == 0) {
				dataBytes[i - 2] = (byte) (dataBytes[i - 2] ^ dataBytes[i - 1]);
				dataBytes[i - 1] = (byte) (dataBytes[i - 1] ^ dataBytes[i - 2]);
				dataBytes[i - 2] = (byte) (dataBytes[i - 2] ^ dataBytes[i - 1]);
			}
		}
		return new String(dataBytes);
	}

	/**
	 * Creates a CRC32 Checksum value from the input variables. Warning: Adjusting the
	 * code for this method will affect the output of all other created checksums.
	 * 
	 * @param ver
	 *            the version to include in the checksum
	 * @param num
	 *            the number of installs to include
	 * @param type
	 *            the type of install to include
	 * @param expDate
	 *            the expiration date to include
	 * @return long checksum
	 */
	protected long createCRC32Checksum(int ver, Integer num, Integer type, Date expDate) {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream(32);
			dos = new DataOutputStream(bos);
			dos.writeInt(ver);
			dos.writeInt(num);
			dos.writeInt(type);
			if (expDate != null) {
				dos.writeLong(expDate.getTime());
				if (z != 0) {
					dos.writeLong(0);
				}
			} else {
				dos.writeLong(0);
			}
			return createChecksum(new CRC32(), bos.toByteArray());
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CRC_CHK), e);
		} finally {
			try {
				dos.flush();
				bos.flush();
				dos.close();
				bos.close();
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
			}
		}
	}

	/**
	 * Creates a CRC32 checksum for a single long value
	 * 
	 * @param seed
	 *            the seed to use
	 * @return the checksum value
	 */
	protected long createCRC32Checksum(long seed) {
		int counter = LicenseSecurity.z;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		long checksumValue;
		try {
			bos = new ByteArrayOutputStream(32);
			dos = new DataOutputStream(bos);
			dos.writeLong(seed);
			checksumValue = createChecksum(new CRC32(), bos.toByteArray());
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
			throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CRC_CHK), e);
		} finally {
			try {
				dos.flush();
				bos.flush();
				dos.close();
				bos.close();
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
			}
		}
		if (FoundationRuntimeException.z != 0) {
			counter++;
			LicenseSecurity.z = counter;
		}
		return checksumValue;
	}

	protected long createChecksum(Checksum checksum, byte[] bytes) {
		int counter = LicenseSecurity.z;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			bis = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bis);
			int c;
			while ((c = dis.read()) != -1) {
				checksum.update(c);
			}
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
			throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CHK), e);
		} finally {
			try {
				dis.close();
				bis.close();
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
			}
		}
		long value = checksum.getValue();
		if (counter != 0) {
			int other = FoundationRuntimeException.z;
			other++;
			FoundationRuntimeException.z = other;
		}
		return value;
	}

	/**
	 * Encodes an install value together with a random XOR key and its CRC32 checksum
	 * as Base64
	 * 
	 * @param license
	 *            the license to encode
	 * @return the string license
	 */
	public String encodeInstall(long license) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(32);
		DataOutputStream dos = new DataOutputStream(bos);
		int xor = generateXORKey();
		try {
			dos.writeInt(xor);
			dos.writeLong(xor(license, xor));
			dos.writeLong(xor(createCRC32Checksum(license), xor));
			return getEncoder().encodeToString(bos.toByteArray());
		} catch (IOException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);

			throw new FoundationInvalidStateException(logString(LogMessages.CANNOT_GEN_LIC), e);
		} finally {
			try {
				dos.flush();
				bos.flush();
				dos.close();
				bos.close();
			} catch (IOException e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);

				logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
			}
		}
	}

	public Base64.Decoder getDecoder() {
		return Base64.getMimeDecoder();
	}

	public Base64.Encoder getEncoder() {
		return Base64.getEncoder();
	}

	// Builds the AspectJ join point descriptors passed to the exception logging advice
	static {
		try {
			String[] names = new String[2];
			names[0] = unmask(toChars(""));
			names[1] = unmask(toChars(""));
			NAMES = names;
			Factory factory = new Factory(NAMES[0], Class.forName(NAMES[1]));
			ajc$tjp_0 = factory.makeESJP(unmask(toChars("")), factory.makeMethodSig("", unmask(toChars("")), NAMES[1],
					unmask(toChars("")), unmask(toChars("")), "", unmask(toChars(""))), 107);
			ajc$tjp_1 = factory.makeESJP(unmask(toChars("")), factory.makeMethodSig("", unmask(toChars("")), NAMES[1],
					unmask(toChars("")), unmask(toChars("")), "", unmask(toChars(""))), 171);
			ajc$tjp_2 = factory.makeESJP(unmask(toChars("")), factory.makeMethodSig("", unmask(toChars("")), NAMES[1],
					unmask(toChars("")), unmask(toChars("")), "", unmask(toChars(""))), 227);
			ajc$tjp_3 = factory.makeESJP(unmask(toChars("")), factory.makeMethodSig("", unmask(toChars("")), NAMES[1],
					unmask(toChars("")), unmask(toChars("")), "", unmask(toChars(""))), 272);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// First step of decoding a masked string: a single character gets an extra mask
	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3e;
		}
		return chars;
	}

	// Second step of decoding a masked string: XOR with a repeating five-value key
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 28;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
