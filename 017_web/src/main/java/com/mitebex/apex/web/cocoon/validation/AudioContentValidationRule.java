package com.mitebex.apex.web.cocoon.validation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.formmodel.Upload;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.servlet.multipart.Part;
import org.outerj.expression.ExpressionContext;

/**
 * This class implements a validation rule for file uploads, to validate if the file is a VOX file or
 * is an audio file with 8-bit, 8kHz, mono and PCM format.
 */
public class AudioContentValidationRule extends AbstractValidationRule {
	private Context context;
	private Locale locale;
	
	public AudioContentValidationRule(Context context) {
		this.context = context;
	}
	
	/**
	 * This method validates the upload file is a VOX file or is an audio file with 8-bit, 8kHz, mono and PCM format. If 
	 * passes these validation, it is valid else not valid.
	 */
	@SuppressWarnings("unchecked")
	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		try {
			//Find the user's locale setting
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(context);
			locale = new Locale((String)validationService.getSession().getAttribute("locale"));
			Upload widget = (Upload)value;
			// An upload that already carries its own validation error is passed here so that only
			// that error is reported. An invalid upload with no error set still goes through the
			// audio checks.
			if ( ! widget.isValid() && widget.getValidationError() != null) {
				//If file has binary validation error, return null to let validation stops.
				return null;
			}
			Part part = getPart(widget, validationService.getRequest());
			if (part == null) {
				//No file was uploaded, so there is no audio content to check
				return null;
			}
			//check if it's VOX
			if(part.getFileName().endsWith(".vox")) {
				return null; 
			}
			// AudioSystem needs mark/reset support to probe the file type, and the buffered stream
			// provides it.
			BufferedInputStream buffInputStream = new BufferedInputStream( part.getInputStream());
			AudioInputStream audioInput = AudioSystem.getAudioInputStream(buffInputStream);
			AudioFormat format = audioInput.getFormat();
			//Checking for sample rate of 8000
				if (format.getSampleRate() != 8000.0f) {
					return new ValidationError("upload.audio.rejected", true); 
				}
				//Checking for sample size of 8
				if (format.getSampleSizeInBits() != 8) {
					return new ValidationError("upload.audio.rejected", true); 
				}
				//Checking for single channel (mono)
				if (format.getChannels() != 1) {
					return new ValidationError("upload.audio.rejected", true); 
				}
				//Checking for either PCM signed or PCM unsigned encoding type
				if (!(format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED || 
					format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED)) {
					return new ValidationError("upload.audio.rejected", true); 
				}
		}
		catch (UnsupportedAudioFileException e) {
			//Something wrong with the upload file, so return as invalid
			return new ValidationError("upload.audio.rejected", true); 
		} 
		catch (IOException e) {
			//Other error, need to see what to do here
			return new ValidationError("upload.audio.rejected", true); 
		}
		return null;
	}
	
	/**
	 * Gets the part instance from the uploaded file
	 */
	private Part getPart(Widget widget, Request request) {
        // The widget's own value is preferred; the request parameter named by the widget id is the
        // fallback.
        if (widget.getValue() != null)
            return (Part)widget.getValue();

        Object partValue = request.get(widget.getId());
        if (partValue != null && partValue instanceof Part)
            return (Part)partValue;

        return null;
    }

	/**
	 * isAssignableFrom(String.class) is also true for supertypes such as Object or CharSequence.
	 */
	public boolean supportsType(Class type, boolean multiValued) {
		//Can only be used with single string type and not multi-valued types eg, array
		if (type.isAssignableFrom(String.class) && !multiValued) {
			return true;
		}
		return false;
	}
}
