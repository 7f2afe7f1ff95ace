package com.mitebex.apex.datasynchronizer;

import java.net.URL;

/**
 * Command line flags of the DataSynchronizer
 *
 */
public enum DataSynchronizerFlag {
	/**
	 * flags
	 */
	INVALID_FLAG("", "INVALID Flag"), PROPERTIES_FILE("P", "Properties file") {
		/**
		 * Checks if the string value of the parameter is valid.
		 *
		 * @param parameter
		 * @return true if and only if the parameter's string value is valid
		 */
		public boolean isValid(String parameter) {
			// A value without "://" is looked up as a classpath resource, not a filesystem path. A
			// value with "://" is opened as a URL. A null value throws here.
			if (parameter.indexOf("://") < 0) // Not a URL
				if (getClass().getClassLoader().getResource(parameter) != null)
					return true;
				else
					return false;

			try {
				// Opening the stream is the reachability check. Any exception, including a
				// malformed URL, makes the value invalid.
				new URL(parameter).openStream();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	},
	CONFIG_FILE_FLAG("f", "Path to Configuration File") {
		/**
		 * Checks if the string value of the parameter is valid.
		 *
		 * @param parameter
		 * @return true if and only if the parameter's string value is valid
		 */
		public boolean isValid(String parameter) {
			return true;
		}
	};

	private String flag;
	private String description;

	/**
	 * Construct Datasynchronizer flag
	 *
	 * @param flag
	 * @param description
	 */
	DataSynchronizerFlag(final String flag, final String description) {
		this.flag = flag;
		this.description = description;
	}

	/**
	 * Checks if the string value of the parameter is valid.
	 * 
	 * @param parameter
	 * @return true if and only if the parameter's string value is valid
	 */
	public boolean isValid(final String parameter) {
		// This default rejects every value, so INVALID_FLAG and any constant without an override
		// can never pass checkValidParams.
		return false;
	}

	/**
	 * Return flag
	 *
	 * @return String
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * Checks if the given token, without dashes, matches this flag
	 *
	 * @return boolean
	 */
	public boolean isType(final String flag) {
		// Every dash is removed, not only leading ones, and case is ignored. So "--F" matches
		// CONFIG_FILE_FLAG, and a lone "-" matches INVALID_FLAG's empty flag.
		String cleanFlag = flag.replaceAll("-", "");
		return cleanFlag.equalsIgnoreCase(this.flag);
	}

	/**
	 * get dsf description
	 *
	 * @return String
	 */
	public String getDescription() {
		return description;
	}
}
