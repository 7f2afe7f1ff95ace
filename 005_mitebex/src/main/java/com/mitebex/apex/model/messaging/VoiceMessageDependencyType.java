package com.mitebex.apex.model.messaging;

public enum VoiceMessageDependencyType {
	SCENARIO, EVENT, REB_RESPONSE_CHOICE, REBSCENARIO, ORGANIZATION;

	/**
	 * 
	 * @return the string represents the enum type.
	 */
	@Override
	public String toString() {
		// Returns the bare constant name, for example "SCENARIO", so the result works with
		// valueOf.
		return getName();
	}

	/**
	 * 
	 * @return the name of the enum constant.
	 */
	public String getName() {
		return name();
	}

}
