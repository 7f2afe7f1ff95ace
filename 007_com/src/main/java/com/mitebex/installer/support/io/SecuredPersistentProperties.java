package com.mitebex.installer.support.io;

import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Properties loaded through UniversalTripleDES once, in the constructor, and stored whole again on
 * each write().
 */
public class SecuredPersistentProperties {

	private UniversalTripleDES cipher = null;
	private Properties properties = null;
	private String filename = null;

	/**
	 * Constructor. Loads property file if found. Starts with empty properties if not.
	 * 
	 * @param filename
	 */
	public SecuredPersistentProperties(String filename) throws Exception {

		super();
		this.filename = filename;
		cipher = new UniversalTripleDES();
		cipher.initialize();

		// A missing file is not created here; it first appears on disk at the first write().
		if (new File(this.filename).exists()) {
			System.out.println("Using existing properties file " + this.filename);
			properties = cipher.loadProperties(this.filename);
		}

		else {
			System.out.println(this.filename + " not found");
			System.out.println("Creating new properties file.");
			properties = new Properties();
		}

		filterProperties();
	}

	public void write() {
		try {
			// Creates the parent directories; the previous file is replaced only after a complete store.
			File mkdirFile = new File(filename);
			// For "a/b/p.dat", this creates a/b.
			File parent = mkdirFile.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}

			// Failures are logged and reported to the caller as an unchecked exception.
			String tempName = filename + ".tmp";
			cipher.storeProperties(properties, tempName);
			Files.move(Paths.get(tempName), Paths.get(filename), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception error) {
			System.out.println(error.getMessage());
			error.printStackTrace();
			Logger.getLogger("global").log(Level.ALL, error.getMessage());
			throw new IllegalStateException(error.getMessage(), error);
		}
	}

	/**
	 * Removes the properties whose keys contain non-printable characters.
	 */
	protected void filterProperties() {
		if (properties == null) {
			return;
		}

		Enumeration enumerator = properties.keys();

		while (enumerator.hasMoreElements()) {
			String key = (String) enumerator.nextElement();

			// Matches strings with all visible characters (0x20 - 0x7e)
			if (!key.matches("^\\p{Print}*$")) {

				properties.remove(key);
			}
		}

	}

	public Properties getProperties() {
		return properties;
	}

	public String getFilename() {
		return filename;
	}

}
