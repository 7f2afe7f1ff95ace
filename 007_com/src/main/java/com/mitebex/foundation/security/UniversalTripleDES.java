/*
 * Encrypts and decrypts properties files through the TripleDES parent, picking the keystore file
 * by comparing a system property with a fixed value. The command-line entry point checks a mode
 * and two file names, then runs encrypt or decrypt. Each static helper builds a fresh instance and
 * calls initialize to load the key before reading or writing. The static initializer fills every
 * constant, including the STRINGS table that main and usage index into.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class UniversalTripleDES extends TripleDES {

	private final static char[] ENCRYPTION_KEY_PASSWORD;
	private final static String KEYSTORE_FILENAME_COMMON;
	private final static String KEYSTORE_FILENAME_AIX;
	private static final String KEY_ALIAS;
	private static final EnclosingStaticPart ajc$tjp_0;
	private final static String[] STRINGS;

	/**
	 * Only records the keystore name, password and alias; the property comparison ignores case,
	 * and the key itself is not loaded until initialize runs.
	 */
	public UniversalTripleDES() throws SymmetricCipherException {
		super();
		String os = System.getProperty(STRINGS[9]);

		if (os.equalsIgnoreCase(STRINGS[8])) {
			setKeyStore(KEYSTORE_FILENAME_AIX);
		} else {
			setKeyStore(KEYSTORE_FILENAME_COMMON);
		}

		setKeyPassword(ENCRYPTION_KEY_PASSWORD);
		setKeyAlias(KEY_ALIAS);
	}

	/**
	 * Must run after construction and before loadProperties or storeProperties, which is the order
	 * every static helper here follows.
	 */
	public void initialize() throws SymmetricCipherException {
		loadKey();
	}

	/**
	 * Reads the encrypted file through loadProperties and writes the result as plain properties
	 * with no header comment.
	 */
	protected static void decrypt(String inFilename, String outFilename) throws Exception {
		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();

		Properties props = cipher.loadProperties(inFilename);
		props.store(new FileOutputStream(outFilename), null);
	}

	/**
	 * Loads a plain properties file and hands it to storeProperties, which writes the encrypted
	 * form to outFilename.
	 */
	protected static void encrypt(String inFilename, String outFilename) throws Exception {

		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();

		Properties props = new Properties();
		props.load(new FileInputStream(inFilename));
		cipher.storeProperties(props, outFilename);
	}

	/**
	 * Public route for encrypting properties that are already in memory, with the same
	 * construct-then-initialize order.
	 */
	public static void encryptProperties(Properties props, String outFilename) throws Exception {

		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();
		cipher.storeProperties(props, outFilename);
	}

	/**
	 * Prints the fixed help lines, then the message and stack trace of the failure that caused the
	 * call.
	 */
	protected static void usage(Exception e) {

		System.out.println(STRINGS[12]);
		System.out.println(STRINGS[11]);
		System.out.println(STRINGS[13]);
		System.out.println(STRINGS[10]);
		System.out.println(STRINGS[14]);
		System.out.println(e.getLocalizedMessage());
		e.printStackTrace();
	}

	@SuppressExceptionLogging()
	public static void main(String[] args) {

		try {
			// Expects exactly three arguments: mode, input file, output file.
			if (args.length != 3) {
				throw new Exception(STRINGS[2]);
			}

			String code = args[0];
			String infile = args[1];
			String outfile = args[2];

			// The mode must match one of two values, ignoring case; STRINGS[5] selects encryption
			// and STRINGS[3] selects decryption.
			if (!code.equalsIgnoreCase(STRINGS[5]) && !code.equalsIgnoreCase(STRINGS[3])) {
				throw new Exception(STRINGS[1]);
			}

			// Only the input file is checked; the output file is opened for writing without any
			// check.
			if (!new File(infile).exists()) {
				throw new Exception("" + infile + STRINGS[0]);
			}

			if (code.equalsIgnoreCase(STRINGS[5])) {
				encrypt(infile, outfile);
				System.out.println("" + infile + STRINGS[7] + STRINGS[6] + outfile + "");
			} else {
				decrypt(infile, outfile);
				System.out.println("" + infile + STRINGS[7] + STRINGS[4] + outfile + "");
			}
		} catch (Exception e) {
			// Any failure goes to the logging aspect with the static join point, then usage, then
			// exit status -1; success exits with 0.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			usage(e);
			System.exit(-1);
		}
		System.exit(0);
	}

	static {
		try {
			KEY_ALIAS = xorToString(xorToChars(""));
			KEYSTORE_FILENAME_AIX = xorToString(xorToChars(""));
			KEYSTORE_FILENAME_COMMON = xorToString(xorToChars(""));
			// Seventeen entries; indexes 15 and 16 also feed the join-point factory below.
			final String[] s = new String[17];
			s[0] = xorToString(xorToChars(""));
			s[1] = xorToString(xorToChars(""));
			s[2] = xorToString(xorToChars(""));
			s[3] = xorToString(xorToChars(""));
			s[4] = xorToString(xorToChars(""));
			s[5] = xorToString(xorToChars(""));
			s[6] = xorToString(xorToChars(""));
			s[7] = xorToString(xorToChars(""));
			s[8] = xorToString(xorToChars(""));
			s[9] = xorToString(xorToChars(""));
			s[10] = xorToString(xorToChars(""));
			s[11] = xorToString(xorToChars(""));
			s[12] = xorToString(xorToChars(""));
			s[13] = xorToString(xorToChars(""));
			s[14] = xorToString(xorToChars(""));
			s[15] = xorToString(xorToChars(""));
			s[16] = xorToString(xorToChars(""));
			STRINGS = s;
			Factory factory = new Factory(STRINGS[15], Class.forName(STRINGS[16]));
			ajc$tjp_0 = factory.makeESJP(xorToString(xorToChars("")),
					factory.makeMethodSig("", xorToString(xorToChars("")), STRINGS[16],
							xorToString(xorToChars("")), xorToString(xorToChars("")), "",
							xorToString(xorToChars(""))), 146);
			ENCRYPTION_KEY_PASSWORD = xorToString(xorToChars("")).toCharArray();
		} catch (final Throwable e) {
			// A failure here stops the class from initializing, so any later use of the class also
			// fails.
			throw sneakyThrow(e);
		}
	}

	private static char[] xorToChars(String str) {
		char[] buf = str.toCharArray();
		// Only single-character strings are masked here.
		if (buf.length < 2) {
			buf[0] = (char) (buf[0] ^ 0xC);
		}
		return buf;
	}

	/**
	 * XORs each char in place with a key chosen by index mod 5, for example index 7 gives 7 % 5 =
	 * 2 and key 0x4C; running it twice restores the input, and the result is interned.
	 */
	private static String xorToString(char[] buf) {
		for (int i = 0; i < buf.length; i++) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 0x67);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 0x1C);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 0x4C);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 0x33);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 0xC);
				break;
			}
		}
		return new String(buf).intern();
	}

	// Rethrows any throwable from the static initializer unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
