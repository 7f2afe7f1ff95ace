package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.properties.PropertyBasicInfo;
import com.quabelor.reb.helper.NullUtil;

/** Represents a {@link VoiceScriptStep} with a {@link VoiceScriptStepType} equal to {@link VoiceScriptStepType#PLAY_PROPERTY}. */
public class PlayPropertyStep
	extends VoiceScriptStep {

	/** The property played by this step. */
	private PropertyBasicInfo property;

	/** Create a new object of type PlayPropertyStep. */
	public PlayPropertyStep() {
		super(VoiceScriptStepType.PLAY_PROPERTY);
	}

	/**
	 * Construct a new PlayPropertyStep.
	 *
	 * @param property
	 *            the property reference to be used by this step; must not be null.
	 */
	public PlayPropertyStep(PropertyBasicInfo property){
		// Chains to the no-arg constructor so the step type is PLAY_PROPERTY before the property
		// is set.
		this();
		setProperty(property);
	}

	/** Get the property played by this step. */
	public PropertyBasicInfo getProperty(){
		return property;
	}

	/**
	 * Set the property to be used when the step is executed.
	 *
	 * @param property
	 *            property reference used for audio or text-to-speech; must not be null.
	 */
	public final void setProperty(PropertyBasicInfo property){
		// This setter is final because a constructor calls it, so no override can run on a
		// half-built subclass. A step made with the no-arg constructor keeps a null property until
		// this runs.
		NullUtil.assertNotNull(property, "property");
		this.property = property;
	}
}
