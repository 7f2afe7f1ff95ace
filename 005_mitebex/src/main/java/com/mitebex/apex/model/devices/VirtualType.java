/*
 * Lists the three virtual device kinds and gives each one a display description and a spaced,
 * title-cased form of its constant name. Each constant overrides getDescription to return one of
 * the shared static strings, and toString and getName both give the bare constant name.
 */
package com.mitebex.apex.model.devices;

public enum VirtualType {
	
	PAGER {
		@Override
		public String getDescription() {
			return VirtualType.PAGER_DESCRIPTION;
		}
	},
	EMAIL {
		@Override
		public String getDescription() {
			return VirtualType.EMAIL_DESCRIPTION;
		}
	},
	TEXT_PHONE {
		@Override
		public String getDescription() {
			return VirtualType.TEXT_PHONE_DESCRIPTION;
		}
	};

	@Override
	public String toString() { 
		return getName();
	}
	
	protected static String PAGER_DESCRIPTION = "Virtual Pager";
	protected static String EMAIL_DESCRIPTION = "Virtual Email";
	protected static String TEXT_PHONE_DESCRIPTION = "Virtual Text Phone";

	
	public String getName() {
		return name();
	}
	
	public String getDescription() {
		return "Description Needed";
	}
	
	/**
	 * Keeps the first character as it is, turns each underscore into a space, upper-cases the
	 * letter after an underscore and lower-cases every other letter, so TEXT_PHONE becomes "Text
	 * Phone".
	 */
	public String getFormattedName() {
		StringBuffer formattedName= new  StringBuffer(getName());
		boolean makeUp = false;
		for (int i = 1; i < formattedName.length(); i++) {
			char c = formattedName.charAt(i);
			if (c == '_') {
				formattedName.setCharAt(i,' ');
				makeUp = true;
			}
			else {
				if (makeUp) {
					formattedName.setCharAt(i,Character.toUpperCase(c));
					makeUp = false;
				} else {
					formattedName.setCharAt(i,Character.toLowerCase(c));
				}
			}
		}
		return formattedName.toString();
	}
}
