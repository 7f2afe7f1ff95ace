package com.mitebex.foundation.log;

import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class represents the versioning information for the application, read from the
 * "version.properties" file on the classpath.
 * 
 * 
 */
public class VersionInformation {

    /**
     * version information file
     */
	public static final String VERSION_FILE = "version.properties";
	private String versionString = TEXTS[1];

	/**
	 * Loads the version from the classpath.
	 */
	public VersionInformation() {
		versionString = loadPropertiesFromClasspath().getProperty(TEXTS[0], "");
	}

	private static final Logger logger = Logger.getLogger(VersionInformation.class);

	/**
	 * Returns the version string based on the version information contained in the "version.properties" file.
	 * 
	 * @return Version string of this package.
	 */
	public String getVersionString() {
		return versionString;
	}

    /**
     * Get version properties from a versionFileName
     */
	private Properties loadPropertiesFromClasspath() {
		Properties versionProperties = new Properties();
		InputStream is = null;
		try {
			is = getClass().getClassLoader().getResourceAsStream(VERSION_FILE);
			if (is != null) {
				versionProperties.load(is);
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			ExceptionUtility.close(is);
		}
		return versionProperties;
	}

    /*
     * Decodes the string table.
     */
	static {
		final String[] array = new String[2];
		array[0] = decodeText("");
		array[1] = decodeText("");
		TEXTS = array;
	}
	private static final String[] TEXTS;
	private static String decodeText(String text) {
		final char[] mask = text.toCharArray();
		for (int index = 0; index < mask.length; index++) {
			int nextKey;
			switch (index % 5) {
				case 0:
				  nextKey = 'Q';
				  break;
				case 1:
				  nextKey = 'S';
				  break;
				case 2:
				  nextKey = 'f';
				  break;
				case 3:
				  nextKey = 'c';
				  break;
				default:
				  nextKey = '*';
			}
			mask[index] = (char) (mask[index] ^ nextKey);
		}
		return new String(mask).intern();
	}
}
