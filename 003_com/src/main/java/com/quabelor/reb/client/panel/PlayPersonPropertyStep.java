/*
 * Defines a voice script step that plays one person property, chosen by propertyName; the
 * constructor fixes the step's type.
 */
package com.quabelor.reb.client.panel;

/** Represents a {@link VoiceScriptStep} with a {@link VoiceScriptStepType} equal to {@link VoiceScriptStepType#PLAY_PERSON_PROPERTY}: it plays a property of the recipient's person profile, by name. */
public class PlayPersonPropertyStep
	extends VoiceScriptStep {

	private static final long serialVersionUID = -4860185218700633064L;

	/** The name of the person property played by this step. */
	private String propertyName;

	public PlayPersonPropertyStep() {
		// Passes PLAY_PERSON_PROPERTY to the superclass, so every instance is created with that
		// type; propertyName stays null until it is set.
		super(VoiceScriptStepType.PLAY_PERSON_PROPERTY);
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
