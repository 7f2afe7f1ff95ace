/*
 * Rejects an uploaded file unless Java Sound can read it as 8 kHz, 8-bit, mono PCM audio, while
 * files ending in .vox pass unchecked. validate builds a WebFormValidatorUtility from the stored
 * context to reach the session and the current request, finds the uploaded Part through getPart,
 * and opens it with AudioSystem to inspect its format. Every failed check, unreadable stream or
 * unsupported file yields the same upload.audio.rejected error, and a null return means the upload
 * passes. supportsType limits the rule to non-array types that a String can be assigned to.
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
 * Cocoon Validation Rule for the Upload field to validate or not if an Upload
 * is an audio file or not.
 * 
 * <p>
 * Upload widget is not supporting the advanced validation rules i.e., by
 * default the cocoon providing external validation, if all the tests details
 * are provided in the cocoon xml directly. If any new rules to be imposed on
 * the upload, need to be done via WebForms.xml. This new rule should
 * extend AbstractValidationRule. AbstractValidationRule has suporting to validate
 * single entry and arrays.
 * </p>
 * 
 * 
 */
public class AudioContentValidationRule extends AbstractValidationRule {
    /**
     * Kept so that each validate call can build its own WebFormValidatorUtility.
     */
    private Context context;
    
    /**
     * Set from the session's locale attribute at the start of every validate call.
     */
    private Locale locale;
    
    /**
     * Constructor, stores the context used to look up the required services.
     * 
     * @param context
     *            : Spring context
     */
    public AudioContentValidationRule(Context context) {
        this.context = context;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    public ValidationError validate(Object uploadValue,
            ExpressionContext expreContext) {
        try {
            /* extract the required utils from the spring context */
            WebFormValidatorUtility validationService =
                    new WebFormValidatorUtility(this.context);
            this.locale =
                    new Locale((String) validationService.getSession()
                            .getAttribute("locale"));
            
            // uploadValue is expected to be the Upload widget itself; any other value makes this
            // cast throw.
            Upload upload = (Upload) uploadValue;
            
            // if already an error then continue the same error.
            if (!upload.isValid() && upload.getValidationError() != null) {
                // Returning null adds nothing, so the widget keeps its existing error instead of
                // getting a second one on top.
                return null;
            }
            
            // if uploaded file is a .vox then allow regardless content.
            Part part = getPart(upload, validationService.getRequest());
            // part is null when neither the widget value nor the request entry under the widget id
            // holds a Part, and such an empty upload passes. The suffix check is case-sensitive,
            // so a name ending in .VOX is still parsed as audio.
            if (part == null || part.getFileName().endsWith(".vox")) {
                return null;
            }
            
            // AudioSystem needs mark/reset support to probe file headers, and the
            // BufferedInputStream supplies it.
            BufferedInputStream buffInputStream =
                    new BufferedInputStream(part.getInputStream());
            AudioInputStream audioInput =
                    AudioSystem.getAudioInputStream(buffInputStream);
            
            // only 8 kHz, 8 bit, mono PCM audio is accepted.
            AudioFormat format = audioInput.getFormat();
            // getSampleRate returns a float: 8000.0 passes, while 11025.0 or an unspecified rate
            // (-1) is rejected.
            if (format.getSampleRate() != 8000) {
                return new ValidationError("upload.audio.rejected", true);
            }
            if (format.getSampleSizeInBits() != 8) {
                return new ValidationError("upload.audio.rejected", true);
            }
            if (format.getChannels() != 1) {
                return new ValidationError("upload.audio.rejected", true);
            }
            // Signed and unsigned PCM are both accepted; mu-law, A-law and other encodings fail.
            if (!(format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED || format
                    .getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED)) {
                return new ValidationError("upload.audio.rejected", true);
            }
        } catch (UnsupportedAudioFileException e) {
            /*
             * TODO if wave specification is correct, but this particular wave
             * type isn't supported, throw error that java does not support this
             * wav file specification.
             */
            return new ValidationError("upload.audio.rejected", true);
            
        } catch (IOException e) {
            // A failure while reading the part's stream gets the same message key as a bad format.
            return new ValidationError("upload.audio.rejected", true);
        }
        // Reached only when every format check passed.
        return null;
    }
    
    /**
     * Uses the widget's own value first and falls back to the raw request entry named by the
     * widget id only when that value is null. A request entry that is not a Part, such as a plain
     * string, counts as no upload.
     */
    private Part getPart(Widget w, Request request) {
        if (w.getValue() != null) {
            return (Part) w.getValue();
        }
        Object parObj = request.get(w.getId());
        if (parObj != null && parObj instanceof Part) {
            return (Part) parObj;
        }
        return null;
    }
    
    /**
     * Method to identify on what kind of type this rule allows
     * 
     * {@inheritDoc}
     * @param noMakeSense : Class which this dataType applies to.
     * @param earlyProcess : whether the type is an array type.
     */
    public boolean supportsType(Class noMakeSense, boolean earlyProcess) {
        // isAssignableFrom(String.class) holds for String and its supertypes such as Object or
        // CharSequence; any array request is refused.
        if (noMakeSense.isAssignableFrom(String.class) && !earlyProcess) {
            return true;
        }
        return false;
    }
}
