/*
 * Checks the two text inputs of a voice-recording form and returns a ValidationResult bound to a
 * fixed field id. Each result carries at most one error key. The phrase is required, capped at 100
 * characters and may not contain a pipe. The description is optional and capped at 200 characters.
 */
package com.quabelor.reb.client.panel.validation;

import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddVoiceRecordingValidator implements Serializable {
	
	public ValidationResult validateRecordingPhrase(String recordingPhrase){
		ValidationResult result = new ValidationResult("recordingPhraseFieldId");
		if(ValidationHelper.isEmpty(recordingPhrase)){
			result.addErrorMessage("isRequiredField");
		}else if(recordingPhrase.length() > 100){
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(100));
			result.addErrorMessage("exceededMaximumLimit", args);
		}else if(!recordingPhrase.matches("[^|]+")){
            result.addErrorMessage("invalidFormat");
		}
		
		return  result;
	}
	
	public ValidationResult validateDescription(String description){
		ValidationResult result = new ValidationResult("descriptionFieldId");
		// A null description skips the check and passes.
		if(description!=null && description.length() > 200 ){
				List<String> args = new ArrayList<String>();
				args.add(String.valueOf(200));
				result.addErrorMessage("exceededMaximumLimit", args);
		}
		
		return  result;
	}
}
