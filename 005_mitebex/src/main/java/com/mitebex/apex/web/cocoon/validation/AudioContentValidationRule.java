/*
 * Accepts or rejects an uploaded audio file by reading its header with Java Sound. validate takes
 * the Upload widget, stops early if the widget already carries an error, finds the uploaded Part
 * and lets names ending in ".vox" through unchecked. Other files must be 8000 Hz, 8-bit, mono,
 * signed or unsigned PCM. Any other format, an unreadable stream or an I/O failure yields the same
 * "upload.audio.rejected" error.
 */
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
 * Validation rule to validate the format of audio
 */
public class AudioContentValidationRule extends AbstractValidationRule {
	private Context context;
	private Locale locale;
	
	public AudioContentValidationRule(Context context) {
		super();
		this.context = context;
	}

	public ValidationError validate(Object value, ExpressionContext expreContext) {
		try {
			WebFormValidatorUtility util = new WebFormValidatorUtility(context);
			// Needs a "locale" string in the session; the resulting Locale is stored in the field.
			locale = new Locale((String) util.getSession().getAttribute("locale"));
			Upload uploadWidget = (Upload)value;
			// Skips only when the widget is invalid and also has an error set, so an existing
			// message is not replaced.
			if(!uploadWidget.isValid() && uploadWidget.getValidationError() != null) {
				// upload is already invalid don't validate
				return null;	
			}
			Part part = getPart( uploadWidget, util.getRequest() ); 
			if (part == null) {
				// no file uploaded, nothing to validate
				return null;
			}
					
			// if uploading vox file, don't check audio format
			if (part.getFileName().endsWith(".vox")) {
				return null;
			}
			
			// AudioSystem.getAudioInputStream needs a stream that supports mark and reset to probe
			// the header, which the buffered wrapper provides.
			BufferedInputStream inputStream = new BufferedInputStream(part.getInputStream());
			AudioInputStream inAudResInput = AudioSystem.getAudioInputStream(inputStream);
			AudioFormat format = inAudResInput.getFormat();
	
			// Check 8k sampling rate
			if (format.getSampleRate() != 8000) {
				// The float rate must equal 8000 exactly, so a 11025 Hz or 8000.5 Hz file is
				// rejected.
				return new ValidationError("upload.audio.rejected", true);	
			}
	
			// check 8bits per sample
			if (format.getSampleSizeInBits() != 8) {
				return new ValidationError("upload.audio.rejected", true);	
			} 
	
			if (format.getChannels() != 1) { // check mono vs. stereo
				return new ValidationError("upload.audio.rejected", true);	
			}      
	
			// Any other encoding, for example ULAW, falls through to the rejection at the end of
			// the method.
			if (format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED || 
					format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED) { // check PCM encoding
				return null;
			}
		} catch(UnsupportedAudioFileException e) {
			return new ValidationError("upload.audio.rejected", true);
		} catch(IOException e) {
			return new ValidationError("upload.audio.rejected", true);
		}
		
		return new ValidationError("upload.audio.rejected", true);	
	}

	/**
	 * Uses the widget's own value first, and otherwise the request entry keyed by the widget id if
	 * it is a Part; null means no file was sent.
	 */
	private Part getPart(Widget widget, Request request) {
		if(widget.getValue() != null) {
			return (Part) widget.getValue();
		}
		
		Object obj = request.get(widget.getId());
		if((obj != null) && (obj instanceof Part)) {
			return (Part) obj;
		}
		return null;
	}

	/**
	 * True only for a single value whose type String can be assigned to, such as String or Object,
	 * and never for lists.
	 */
	public boolean supportsType(Class type, boolean isList) {
		boolean result = false;
		if(type.isAssignableFrom(String.class) && !isList) {
			result = true;
		} 
		return result;
	}
}
