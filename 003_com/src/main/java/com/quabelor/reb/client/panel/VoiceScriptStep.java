package com.quabelor.reb.client.panel;

import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * Base class for the voice script steps used in voice device interactions.
 */
public abstract class VoiceScriptStep
	extends AbstractModelWithUuid {

	private static final long serialVersionUID = -7291088876294657383L;
	private PlayType playType;
	private VoiceScriptStepType voiceScriptStepType;
	private Presentation presentation;

	/** Creates a new object of type VoiceScriptStep. */
	public VoiceScriptStep(){
		// The step type stays null until setVoiceScriptStepType is called; the protected
		// constructor sets both fields.
		playType = PlayType.PHRASE;
	}

	public void setVoiceScriptStepType(final VoiceScriptStepType voiceScriptStepType){
		this.voiceScriptStepType = voiceScriptStepType;
	}

	protected VoiceScriptStep(final VoiceScriptStepType voiceScriptStepType){
		playType = PlayType.PHRASE;
		this.voiceScriptStepType = voiceScriptStepType;
	}

	/** Get the play type used by this voice script step. The default type is {@link PlayType#PHRASE}. */
	public PlayType getPlayType(){
		return playType;
	}

	public void setPlayType(final PlayType playType){
		this.playType = playType;
	}

	public Presentation getPresentation(){
		return presentation;
	}

	/**
	 * Presentation.setVoiceScriptSteps does not set this back-reference, unlike addResponseChoice
	 * for response choices.
	 */
	public void setPresentation(final Presentation presentation){
		this.presentation = presentation;
	}

	/** Get the type of voice script step. */
	public VoiceScriptStepType getVoiceScriptStepType(){
		return voiceScriptStepType;
	}

	/** Return the {@link #getVoiceScriptStepType type of voice script step} as its stored value. */
	@SuppressWarnings("unused")
	private int getVoiceScriptStepTypeDbValue(){
		// Needs a step type; with a null type this throws NullPointerException.
		return voiceScriptStepType.getDbValue();
	}

	@SuppressWarnings("unused")
	private void setVoiceScriptStepTypeDbValue(final int dbValue){
		// Turns the stored number back into a type through createFromDbValue, the reverse of
		// getDbValue.
		voiceScriptStepType = VoiceScriptStepType.createFromDbValue(dbValue);
	}
}
