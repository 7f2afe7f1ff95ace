package com.mitebex.apex.model;

/**
 * Types of custom pages.
 */
public enum CustomPageType {

	SUBSCRIPTION {

		@Override
		public String getDescription() {
			return SUBSCRIPTION_DESCRIPTION;
		}
	},
	MESSAGING {

		@Override
		public String getDescription() {
			return MESSAGING_DESCRIPTION;
		}
	},
	GENERIC {

		@Override
		public String getDescription() {
			return GENERIC_DESCRIPTION;
		}
	};
	
	protected static String SUBSCRIPTION_DESCRIPTION = "Custom Subscription Page";
	protected static String MESSAGING_DESCRIPTION = "Custom Messaging Page";
	protected static String GENERIC_DESCRIPTION = "Custom Generic Page";
	
	private CustomPageType() {
	}

	public String toString() {
		// Same as name(), e.g. "MESSAGING", so valueOf(toString()) gives back the constant.
		return this.getName();
	}

	/**
	 * Should be overridden for each enum
	 * 
	 * @return null
	 */
	public String getDescription() {
		// Every constant overrides this, so none of them returns null.
		return null;
	}

	public String getName() {
		return name();
	}

	/**
	 * @return name with underscores replaced by spaces, the first character
	 *         kept, the first character of each following word in upper case
	 *         and the rest in lower case. For example: Xyz Elephant would be
	 *         returned for XYZ_ELEPHANT and Chicken would be returned for CHICKEN.
	 */
	public String getFormattedName() {
		StringBuffer buffer = new StringBuffer(getName());
		boolean capitalizeNext = false;
		// Starts at index 1, so the first character keeps its case. For example, MESSAGING gives
		// "Messaging".
		for (int i = 1; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == '_') {
				buffer.setCharAt(i, ' ');
				capitalizeNext = true;
			} else if (capitalizeNext) {
				buffer.setCharAt(i, Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				buffer.setCharAt(i, Character.toLowerCase(c));
			}
		}

		return buffer.toString();
	}
}
