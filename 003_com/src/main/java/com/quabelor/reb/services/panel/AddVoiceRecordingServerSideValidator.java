/*
 * Validates an AddVoiceRecordingDTO on the server by running the name and description checks of
 * AddVoiceRecordingValidator. Both outcomes are collected into one ValidationResults.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.AddVoiceRecordingDTO;
import com.quabelor.reb.client.panel.validation.AddVoiceRecordingValidator;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;

public class AddVoiceRecordingServerSideValidator implements Serializable {

	/**
	 * Created once per instance in the constructor and reused for every call.
	 */
	private AddVoiceRecordingValidator validator;

	public AddVoiceRecordingServerSideValidator() {
		validator = new AddVoiceRecordingValidator();
	}

	/**
	 * Both checks always run, so a failed name still leaves the description result in the output.
	 */
	public ValidationResults validateVoiceRecording(AddVoiceRecordingDTO dto) {
		ValidationResults results = new ValidationResults();
		ValidationResult recordingPhraseResult = validator.validateRecordingPhrase(dto.getName());
		ValidationResult descriptionPhraseResult = validator.validateDescription(dto.getDescription());

		results.addResult(recordingPhraseResult);
		results.addResult(descriptionPhraseResult);
		return results;
	}

}
