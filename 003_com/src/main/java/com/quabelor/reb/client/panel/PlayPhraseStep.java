/*
 * Defines a voice script step that plays the text held in phrase, and sets its type to PLAY_PHRASE
 * when it is built.
 */
package com.quabelor.reb.client.panel;

/** Represents a {@link VoiceScriptStep} with a {@link VoiceScriptStepType} equal to {@link VoiceScriptStepType#PLAY_PHRASE}: it plays a fixed phrase. */
public class PlayPhraseStep
	extends VoiceScriptStep {

	private static final long serialVersionUID = 3385829409707950717L;

	/** The phrase played by this step. */
	private String phrase;

	public PlayPhraseStep() {
		// Fixes the step type; phrase stays null until setPhrase is called.
		super(VoiceScriptStepType.PLAY_PHRASE);
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}
}
