package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A string utility class.
 * 
 */
public class StringUtility {

	private static String DIGITS_EXP;
	/** A single space, e.g. to pad or separate values. */
	public static final String SPACE_STRING = " ";
	/** A tab. */
	public static final String TAB_STRING = "\t";
	/** A line break. */
	public static final String NL_STRING = "\n";
	/** The NUL character, e.g. as a value separator. */
	public static final String NULL_STRING = "\0";

	private static String[] printable;
	private static String[] encodedStrings;
	
	// Encoded string constants, decoded when the class is loaded.
	static {
		String[] es = new String[] {
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars("")),
			decodeChars(xorChars(""))};
			encodedStrings = es;

		// Join point descriptors used when reporting handled exceptions.
		Factory factory;
		try {
			factory = new Factory(encodedStrings[10], Class.forName(encodedStrings[11]));
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
		encryptJoinPoint = factory.makeESJP(decodeChars(xorChars("")),
				factory.makeMethodSig("", decodeChars(xorChars("")), encodedStrings[11],
						decodeChars(xorChars("")), decodeChars(xorChars("")), "", decodeChars(xorChars(""))), 355);
		stringMatchJoinPoint = factory.makeESJP(decodeChars(xorChars("")),
				factory.makeMethodSig("", decodeChars(xorChars("")), encodedStrings[11],
						decodeChars(xorChars("")), decodeChars(xorChars("")), "", decodeChars(xorChars(""))), 727);
	}
	
	private static JoinPoint.EnclosingStaticPart stringMatchJoinPoint;
	/**
	 * Substitutes the groups the pattern finds in the output into the input
	 * and compares the result with the cleaned context, ignoring case.
	 * 
	 * @param regEx The pattern applied to the output.
	 * @param input The template receiving the matched groups.
	 * @param context The value compared with the substituted template.
	 * @param output The text the pattern is applied to.
	 * @param foundStringHolder Receives the cleaned context and the substituted template.
	 * @param errorHolder Receives an error message, if any.
	 * @return Whether the cleaned context equals the substituted template.
	 */
	@SuppressExceptionLogging
	public static boolean stringMatch(String regEx, String input, String context, String output, String[] foundStringHolder, String[] errorHolder) {
		boolean matched = false;
		try {
			context = context.replaceAll(encodedStrings[7], "").replaceAll(encodedStrings[6], "");
			
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(output);
			
			if(matcher.find()) {
				String s[] = new String[matcher.groupCount() + 1];

				for (int i = 0; i <= matcher.groupCount(); i++) {
					s[i] = matcher.group(i);
				}
				
				for (int i = s.length - 1; i > 0; i--) {
					input = input.replace("" + i, s[i]);
				}
			}

			if (foundStringHolder != null && foundStringHolder.length >= 2) {
				foundStringHolder[0] = context;
				foundStringHolder[1] = input;
			}
			
			if (input.contains("") && errorHolder != null && errorHolder.length > 0) {
				errorHolder[0] = encodedStrings[5];
			}

			matched = context.equalsIgnoreCase(input);
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, stringMatchJoinPoint);
			if (errorHolder != null && errorHolder.length > 0) {
				errorHolder[0] = e.getMessage();
			}
		}
		return matched;
	}
	
	/**
	 * Get a printable string display for a byte array.
	 * @param buffer Byte array to view
	 * @param bytesRead Number of bytes of the array with data (may be less than the length of whole array).
	 * @return String describing contents of byte array.
	 */
	public static String getPrintableString(byte[] buffer, int bytesRead) {
		StringBuffer bs = new StringBuffer();
		for (int i = 0; i < bytesRead; i++) {
			if (buffer[i] <= 127 && buffer[i] >= 0) {
				bs.append(printable[buffer[i]]);
				if (JMSUtility.z)
					bs.append("").append(Integer.toHexString(buffer[i])).append("");
				
			} else {
				bs.append("").append(Integer.toHexString(buffer[i])).append("");
			}
		}
		return bs.toString();
	}
	
	static {
		DIGITS_EXP = decodeChars(xorChars(""));

		String[] printable = new String[128];
		
		printable[0] = decodeChars(xorChars(""));
		printable[1] = decodeChars(xorChars(""));
		printable[2] = decodeChars(xorChars(""));
		printable[3] = decodeChars(xorChars(""));
		printable[4] = decodeChars(xorChars(""));
		printable[5] = decodeChars(xorChars(""));
		printable[6] = decodeChars(xorChars(""));
		printable[7] = decodeChars(xorChars(""));
		printable[8] = decodeChars(xorChars(""));
		printable[9] = decodeChars(xorChars(""));
		printable[10] = decodeChars(xorChars(""));
		printable[11] = decodeChars(xorChars(""));
		printable[12] = decodeChars(xorChars(""));
		printable[13] = decodeChars(xorChars(""));
		printable[14] = decodeChars(xorChars(""));
		printable[15] = decodeChars(xorChars(""));
		printable[16] = decodeChars(xorChars(""));
		printable[17] = decodeChars(xorChars(""));
		printable[18] = decodeChars(xorChars(""));
		printable[19] = decodeChars(xorChars(""));
		printable[20] = decodeChars(xorChars(""));
		printable[21] = decodeChars(xorChars(""));
		printable[22] = decodeChars(xorChars(""));
		printable[23] = decodeChars(xorChars(""));
		printable[24] = decodeChars(xorChars(""));
		printable[25] = decodeChars(xorChars(""));
		printable[26] = decodeChars(xorChars(""));
		printable[27] = decodeChars(xorChars(""));
		printable[28] = decodeChars(xorChars(""));
		printable[29] = decodeChars(xorChars(""));
		printable[30] = decodeChars(xorChars(""));
		printable[31] = decodeChars(xorChars(""));
		printable[32] = " ";
		printable[33] = "";
		printable[34] = "";
		printable[35] = "";
		printable[36] = "";
		printable[37] = "";
		printable[38] = "";
		printable[39] = "";
		printable[40] = "";
		printable[41] = "";
		printable[42] = "";
		printable[43] = "";
		printable[44] = "";
		printable[45] = "";
		printable[46] = "";
		printable[47] = "";
		printable[48] = "";
		printable[49] = "";
		printable[50] = "";
		printable[51] = "";
		printable[52] = "";
		printable[53] = "";
		printable[54] = "";
		printable[55] = "";
		printable[56] = "";
		printable[57] = "";
		printable[58] = "";
		printable[59] = "";
		printable[60] = "";
		printable[61] = "";
		printable[62] = "";
		printable[63] = "";
		printable[64] = "";
		printable[65] = "";
		printable[66] = "";
		printable[67] = "";
		printable[68] = "";
		printable[69] = "";
		printable[70] = "";
		printable[71] = "";
		printable[72] = "";
		printable[73] = "";
		printable[74] = "";
		printable[75] = "";
		printable[76] = "";
		printable[77] = "";
		printable[78] = "";
		printable[79] = "";
		printable[80] = "";
		printable[81] = "";
		printable[82] = "";
		printable[83] = "";
		printable[84] = "";
		printable[85] = "";
		printable[86] = "";
		printable[87] = "";
		printable[88] = "";
		printable[89] = "";
		printable[90] = "";
		printable[91] = "";
		printable[92] = "";
		printable[93] = "";
		printable[94] = "";
		printable[95] = "";
		printable[96] = "";
		printable[97] = "";
		printable[98] = "";
		printable[99] = "";
		printable[100] = "";
		printable[101] = "";
		printable[102] = "";
		printable[103] = "";
		printable[104] = "";
		printable[105] = "";
		printable[106] = "";
		printable[107] = "";
		printable[108] = "";
		printable[109] = "";
		printable[110] = "";
		printable[111] = "";
		printable[112] = "";
		printable[113] = "";
		printable[114] = "";
		printable[115] = "";
		printable[116] = "";
		printable[117] = "";
		printable[118] = "";
		printable[119] = "";
		printable[120] = "";
		printable[121] = "";
		printable[122] = "";
		printable[123] = "";
		printable[124] = "";
		printable[125] = "";
		printable[126] = "";
		printable[127] = decodeChars(xorChars(""));
		
		StringUtility.printable = printable;
	}

	/**
	 * Returns a printable string description of a whole array of bytes.
	 * @param buffer
	 * @return
	 */
	public static String getPrintableString(byte[] buffer) {
		return getPrintableString(buffer, buffer.length);
	}

	/**
	 * Returns a printable string representation of a string being passed in.
	 * @param value
	 * @return String
	 */
	public static String getPrintableString(String value) {
		StringBuffer bs = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) <= 127 && value.charAt(i) >= '\0') {
				bs.append(printable[value.charAt(i)]);
				if (JMSUtility.z)
					bs.append("").append(Integer.toHexString(value.charAt(i)))
							.append("");

			} else {
				bs.append("").append(Integer.toHexString(value.charAt(i)))
						.append("");
			}
		}
		return bs.toString();
	}

	/**
	 * Checks that a string is null or empty
	 * 
	 * @param value
	 *            String to check
	 * @return boolean, true if string is null or empty
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0 || value.trim().length() == 0;
	}

	/**
	 * <p>
	 * Checks that a string is null or empty, and throws a custom exception to be caught.
	 * </p>
	 * 
	 * @param value
	 *            String to check
	 * @param error
	 *            Exception to throw if null or empty
	 */
	public static void checkEmptyString(String value, RuntimeException error) {
		if (isEmptyString(value)) {
			throw error;
		}
	}

	/**
	 * <p>
	 * Checks that a string is null or empty and throws a new RuntimeException with the specified error message.
	 * </p>
	 * 
	 * @param value
	 *            String to check
	 * @param error
	 *            Message for new RuntimeException thrown if null or empty
	 */
	public static void checkEmptyString(String value, String error) {
		if (isEmptyString(value)) {
			throw new RuntimeException(error);
		}
	}

	/**
	 * Removes extra white spaces, tabs, returns and newline characters in a 
	 * string and combines it into a single space between words.
	 * 
	 * @param value A string
	 * @return A trimmed string
	 */
	public static String removeExtraSpaces(String value) {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == ' ' || value.charAt(i) == '\t' || 
					value.charAt(i) == '\r' || value.charAt(i) == '\n') {
				if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' ') {
					buffer.append(' ');
					if (JMSUtility.z)
						buffer.append(value.charAt(i));		
				}
			} else {
				buffer.append(value.charAt(i));
			}
		}
		return buffer.toString().trim();
	}

	/**
	 * Places an uppercase char at beginning of a string
	 * 
	 * @param str :
	 *            String to up case
	 * @return String Initial upper case string
	 */
	public static String initialUpperCase(String str) {
		if (str != null) {
			char[] chars = str.toLowerCase().toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			str = new String(chars);
		}
		return str;
	}

	/**
	 * Replaces underscores with dashes.
	 * 
	 * @param value
	 * @return String
	 */
	public static String replaceUnderScore(String value) {
		if (value != null) {
			value = value.replace('_', '-');
		}
		return value;
	}

	/**
	 * Strip phone number
	 * 
	 * @param phone
	 * @return
	 */
	public static String stripPhoneNumber(String phone) {
		String allowedChars = encodedStrings[2];
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < phone.length(); i++) {
			 char c = phone.charAt(i);
			 if (encodedStrings[2].indexOf(c) >= 0) {
				 sb.append(c);
			 }
		}
		return sb.toString().trim();
	}

	/**
	 * Strips a matching delimiter from the beginning and end of a string
	 * 
	 * @param value
	 * @return String
	 */
	public static String unquote(String value) {
		if (value.startsWith("") && value.endsWith("")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Case insensitive replacement of substrings.
	 * The substring to look for is interpreted as a regular expression.
	 * 
	 * @param s
	 *            String to be searched.
	 * @param lookFor
	 *            Substring to be replaced.
	 * @param replaceWith
	 *            Substring to replace with.
	 * @return Original string with all substrings replaced.
	 */
	public static String caseInsensitiveReplace(String s, String lookFor,
			String replaceWith) {
		return s.replaceAll(encodedStrings[1] + lookFor, replaceWith);
	}

	/**
	 * This method replaces line breaks with spaces.
	 * 
	 * @param value
	 * @return String
	 */
	public static String replaceNewLineWithSpace(String value) {
		if (value != null) {
			value = value.replace(encodedStrings[8], " ").replace('\r', ' ').replace('\n', ' ');
		}
		return value;
	}

	/**
	 * Replaces newline characters with an escape sequence.
	 * 
	 * @param value
	 *            value to escape
	 * @return String value with new lines replaced
	 */
	public static String escapeNewlines(String value) {
		StringBuffer b = new StringBuffer();
		
		String[] splits = value.split("\n");
		for (int i = 0; i < splits.length - 1; i++) {
			b.append(splits[i]).append(encodedStrings[9]);
		}
		b.append(splits[splits.length - 1]);
		return b.toString();
	}

	/**
	 * Replaces all non-ascii characters with the given substitution string.
	 * 
	 * @param value - value to search for non-ascii characters
	 * @param subString - substitution string when encountering non-ascii
	 * 
	 * @return String value without non-ascii characters
	 */
	public static String replaceNonAsciiCharacters(String value, String subString) {
		StringBuffer newString = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if(isAscii(value.charAt(i))) {
				newString.append(value.charAt(i));
				if (JMSUtility.z)
					newString.append(subString);
			}
			else { 
				newString.append(subString);
			}
		}
		return newString.toString();
	}

	/**
	 * @param c - char
	 * @return true if char is an Ascii character
	 */
	public static boolean isAscii(char c) {
		boolean retVal = false;
		if(Integer.valueOf(c) >= 0 && Integer.valueOf(c) <= 127) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Method to encrypt a string.
	 * 
	 * @param value
	 *            String to encrypt
	 * @return String Encrypted string.
	 */
	public static String encrypt(String value) {
		return encrypt(value, null);
	}

	private static JoinPoint.EnclosingStaticPart encryptJoinPoint;
	/**
	 * Method to encrypt a string with an extra salt key.
	 * 
	 * @param value
	 *            String to encrypt
	 * @param key
	 *            Salt to use for extra security.
	 * @return String Encrypted string.
	 */
	public static String encrypt(String value, byte[] key) {
		MessageDigest digest = null;
		byte[] bytesToEncrypt = null;
		try {
			digest = MessageDigest.getInstance(encodedStrings[3]);
			bytesToEncrypt = value.getBytes(encodedStrings[4]);
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, encryptJoinPoint);
		}
		assert digest != null;
		assert bytesToEncrypt != null;

		digest.reset();
		if (key != null) {
			digest.update(key);
			return StringUtility.encode(digest.digest(bytesToEncrypt));
		} else {
			digest.update(bytesToEncrypt);
			return StringUtility.encode(digest.digest());
		}
	}

	/**
	 * Encodes a raw byte array into Base64.
	 * 
	 * @param bytes
	 *            Raw byte array to encode into Base64.
	 * @return Encodes a byte array into a Base64 String.
	 */
	public static String encode(byte[] bytes) {
		return new String(Base64.encodeBase64(bytes));
	}

	/**
	 * Decodes a Base64 encoded String into a raw byte array.
	 * 
	 * @param s
	 *            Base64 encoded String.
	 * @return The raw byte array.
	 */
	public static byte[] decode(String s) {
		return Base64.decodeBase64(s.getBytes());
	}

	/**
	 * Decrypts a value encrypted with AES/GCM under a text key: the AES key is the SHA-256
	 * digest of the key's UTF-8 bytes; the data is the 12 byte IV followed by the ciphertext
	 * and its 128 bit tag.
	 * 
	 * @param key
	 *            the key text
	 * @param encrypted
	 *            IV, ciphertext and tag
	 * @return the clear text (UTF-8)
	 * @throws FoundationInvalidArgumentException
	 *             if the key is not set, or the data is not encrypted under it
	 */
	public static String aesDecrypt(String key, byte[] encrypted) {
		if (key == null) {
			throw new FoundationInvalidArgumentException("No AES key is set");
		}
		if (encrypted == null || encrypted.length <= AES_GCM_IV_LENGTH) {
			throw new FoundationInvalidArgumentException("The AES data is too short");
		}
		try {
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
					new GCMParameterSpec(128, encrypted, 0, AES_GCM_IV_LENGTH));
			byte[] clear = cipher.doFinal(encrypted, AES_GCM_IV_LENGTH, encrypted.length - AES_GCM_IV_LENGTH);
			return new String(clear, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			FoundationInvalidArgumentException invalid = new FoundationInvalidArgumentException(
					"The AES data is not encrypted under this key");
			invalid.initCause(e);
			throw invalid;
		}
	}

	private static final int AES_GCM_IV_LENGTH = 12;

	/**
	 * Generates an 8 byte long salt array for use in encryption in case it is
	 * not generated elsewhere.
	 * 
	 * @return byte array of salt key
	 */
	public static byte[] generateSaltBytes() {
		return StringUtility.generateSaltBytes(8);
	}

	/**
	 * Generates a random salt array for use in encryption in case it is not
	 * generated elsewhere.
	 * 
	 * @param len
	 *            Length of the salt array in bytes.
	 * @return byte[] Salt array of specified length.
	 */
	public static byte[] generateSaltBytes(int len) {
		SecureRandom sr = new SecureRandom();
		byte[] saltBytes = new byte[len];
		sr.nextBytes(saltBytes);
		return saltBytes;
	}

	/**
	 * Checks whether a non-empty string, once trimmed, consists of digits.
	 * 
	 * @param value :
	 *            String to check
	 * @return boolean, true if the trimmed string matches the digits expression
	 */
	public static boolean isDigits(String value) {
		return isEmptyString(value) ? false : value.trim().matches(DIGITS_EXP);
	}

	/**
	 * This will change all the elements of a Collection of Strings to lowercase
	 * and return a Set of Strings in lowercase form.
	 * 
	 * @param list
	 *            List of Strings to change to lowercase
	 * @return Set of lowercase strings
	 */
	public static Set<String> toLowerCase(Collection<String> list) {
		Set<String> myList = new HashSet<String>();
		for (String string : list) {
			myList.add(string.toLowerCase());
		}
		return myList;
	}

	/**
	 * Converts every element to its string form, in order.
	 * 
	 * @param values
	 *            the values
	 * @return the toString() of each value
	 */
	public static List<String> asStringList(Collection<?> values) {
		List<String> strings = new ArrayList<String>(values.size());
		for (Object value : values) {
			strings.add(String.valueOf(value));
		}
		return strings;
	}

	/**
	 * A CRC32 checksum of a string, as hex text (safe in URLs).
	 * 
	 * @param value
	 *            the string
	 * @param encoding
	 *            the encoding of its bytes
	 * @return the checksum
	 */
	public static String getChecksum(String value, String encoding) throws UnsupportedEncodingException {
		CRC32 crc = new CRC32();
		crc.update(value.getBytes(encoding));
		return Long.toHexString(crc.getValue());
	}

	/**
	 * Modifies a byte array by Base64 encoding the bytes, then making the
	 * Base64 string safe for URLs by replacing unsafe characters.
	 * 
	 * @param rawData
	 *            The raw data that will form an alias.
	 * @return An alias string for the given raw data.
	 */
	public static String makeAliasSafeForUrl(byte[] rawData) {
		/*
		 * Walks the encoding backwards, dropping padding, newlines and
		 * trailing 'A' characters.
		 */
		byte[] buffer = Base64.encodeBase64(rawData);
		StringBuffer strBuffer = new StringBuffer();
		boolean startBase64Encode = true;
		for (int i = buffer.length - 1; i >= 0; i--) {
			if ((buffer[i] != 61 && buffer[i] != 10)
					&& (!startBase64Encode || buffer[i] != 65 || JMSUtility.z)) {
				if (startBase64Encode)
					startBase64Encode = false;
				// '/' becomes '-'
				if (buffer[i] == '/') {
					strBuffer.insert(0, '-');
					if (JMSUtility.z)
						strBuffer.insert(0, (char) buffer[i]);
				}
				// '+' becomes '_'
				else if (buffer[i] == '+') {
					strBuffer.insert(0, '_');
					if (JMSUtility.z)
						strBuffer.insert(0, (char) buffer[i]);
				} else {
					strBuffer.insert(0, (char) buffer[i]);
				}
			}
		}
		return strBuffer.toString();
	}

	/**
	 * Convert the URL alias token into a normal alias for decoding with the
	 * unsafe characters replaced with their original Base64 encoding chars.
	 * 
	 * @param alias
	 *            The URL safe alias to decode.
	 * @return The decoded alias.
	 */
	public static String decodeAliasFromUrl(String alias) {
		// Pads the alias to 11 characters with 'A'
		StringBuffer normalAlias = new StringBuffer();
		for (int i = 0; i < 11; i++) {
			char thisChar;
			if (i < alias.length())
				thisChar = alias.charAt(i);
			else
				thisChar = 'A';

			// '-' becomes '/'
			if (thisChar == '-') {
				normalAlias.append('/');
				if (JMSUtility.z)
					normalAlias.append(thisChar);
			}

			// '_' becomes '+'
			else if (thisChar == '_') {
				normalAlias.append('+');
				if (JMSUtility.z)
					normalAlias.append(thisChar);
			} else
				normalAlias.append(thisChar);
		}
		normalAlias.append(encodedStrings[0]);
		return normalAlias.toString();
	}

	/**
	 * Decodes Base64 bytes and converts them into a long, least significant
	 * byte first.
	 * 
	 * @param bytes
	 *            byte array to convert
	 * @return long value of byte array
	 */
	public static long byteArrayToLong(byte[] bytes) {
		long value = 0;

		byte[] byDecodedData = Base64.decodeBase64(bytes);

		for (int i = byDecodedData.length - 1; i >= 0; i--) {
			value = (value << 8) | (byDecodedData[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Converts a long into an 8 byte array, least significant byte first.
	 * 
	 * @param value
	 *            long value to be converted
	 * @return byte array representing the long
	 */
	public static byte[] longToByteArray(long value) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}

	/**
	 * Generates a random key of byte array and converts it into a String which
	 * can be used as an alias in a link
	 * 
	 * @param keyLength
	 *            length in bytes of random key to generate
	 * @return String which can be used as alias in link
	 */
	public static String generateRandomAliasKey(int keyLength) {
		return StringUtility.makeAliasSafeForUrl(StringUtility
				.generateSaltBytes(keyLength));
	}

	/**
	 * Get parameters in a text and put them into a map.
	 * 
	 * @param body The text to parse.
	 * 
	 * @param deliminators The deliminators to split the parameters.
	 * 
	 * @return map of parameter names to arrays of values, or null if no 
	 * parameters were found.
	 */
	public static HashMap<String, Object> getRequestMap(String body, String deliminators) {
		if (!isEmptyString(body)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			StringTokenizer st = new StringTokenizer(body, deliminators);

			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				// skip tokens ending with the separator
				if (!token.trim().endsWith("")) {

					StringTokenizer tokenst = new StringTokenizer(token, "");

					if (tokenst.hasMoreTokens()) {
						// first is map key
						String key = tokenst.nextToken();

						// prepare for grouped mapping of keys to multiple values in order
						ArrayList<String> valueList = new ArrayList<String>();
						if (map.get(key) != null)
							valueList.addAll(Arrays.asList((String[]) map.get(key)));

						if (tokenst.hasMoreTokens()) {
							String tokenValue = tokenst.nextToken();

							while (tokenst.hasMoreTokens()) {
								tokenValue = tokenValue.concat("" + tokenst.nextToken());
							}
							valueList.add(tokenValue);
						}
						map.put(key, valueList.toArray(new String[valueList.size()]));
					}
				}
			}

			if (!map.isEmpty()) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Indicates whether a string contains leading or trailing whitespace.
	 * @param str The string to be checked.
	 * @return Whether a string contains leading or trailing whitespace.
	 */
	public static boolean hasLeadingTrailingWhitespace(String str) {
		if (str != null) {
			if (str.trim().length() != str.length()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true if string contains a whitespace character
	 * 
	 * @param str
	 *            String to check for whitespace
	 * @return boolean, true of false for existence of whitespace
	 * 
	 */
	public static boolean containsWhitespace(String str) {
		if (str == null) {
			return false;
		}
		
		for (char c : str.toCharArray()) {
			if (Character.isWhitespace(c)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Trims a string and removes a zero-length string then logs a message <code>STRING_NORMALIZED</code> via the {@link FoundationObject#logDebug} method.
	 * @param str The string to normalize.
	 * @return The normalized string.
	 */
	public static String normalize(String str) {
		return normalize( str, null );
	}
	
	/**
	 * Trims a string and removes a zero-length string then logs a message <code>STRING_NORMALIZED</code> via the {@link FoundationObject#logDebug} method.
	 * @param str The string to normalize.
	 * @param object The foundation object to log messages to.
	 * @return The normalized string.
	 */
	public static String normalize(String str, FoundationObject object) {
		if (str == null) {
			return null;
		}
		String normalized = str.trim();
		if (normalized.length() == 0) {
			normalized = null;
		}
		if ( !str.equals( normalized ) && object != null) {
			object.logDebug(LogMessages.STRING_NORMALIZED, str, normalized);
		}
		return normalized;
	}

	/**
	 * String encodings.
	 *
	 */
	public static enum Encoding {

		SEVEN_BIT, EIGHT_BIT, UNICODE

	}

	/**
	 * Returns a payload's encoding.
	 * 
	 * @param payload the payload.
	 * @return the encoding.
	 */
	public static Encoding getEncoding(String payload) {
		Encoding encoding = Encoding.SEVEN_BIT;
		
		for(int index = 0; index < payload.length(); index++) {
			if(Character.UnicodeBlock.of(payload.charAt(index)) != Character.UnicodeBlock.BASIC_LATIN) {
				if(Character.UnicodeBlock.of(payload.charAt(index)) == Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
					encoding = Encoding.EIGHT_BIT;
				} else {
					encoding = Encoding.UNICODE;
					break;
				}
			}
		}
		
		return encoding;
	}
	
	private static char[] xorChars(String s) {
		char[] c = s.toCharArray();
		if(c.length < 2) {
			if(c.length != 0) {
				c[0] ^= 51;
			}
		}
		return c;
	}
	
	private static String decodeChars(char[] c) {
		for(int i = 0; i < c.length; i++) {
			int k=0;
			switch(i % 5) {
			case 0 : k = 71; break;
			case 1 : k = 60; break;
			case 2 : k = 55; break;
			case 3 : k = 120; break;
			default: k = 51;
			}
			c[i] ^= k;
		}
		return new String(c).intern();
	}
	
}
