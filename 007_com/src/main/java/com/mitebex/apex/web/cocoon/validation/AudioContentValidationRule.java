/*
 * Checks that an uploaded audio file is 8000 Hz, 8-bit, mono PCM, signed or unsigned. The upload's
 * Part comes from the widget's value or, failing that, from the request entry named by the widget
 * id. Files ending in .vox and absent uploads pass unchecked. Any other format, or a stream Java
 * Sound cannot read, yields the i18n key "upload.audio.rejected".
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

public class AudioContentValidationRule extends AbstractValidationRule {

    private Context context;
    private Locale locale;

    public AudioContentValidationRule(Context context) {
        this.context = context;
    }

    @Override
    public ValidationError validate(Object object, ExpressionContext context) {
        // The session must hold a "locale" string, since the Locale constructor throws on null.
        WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
        this.locale
                = new Locale((String) validationService.getSession().getAttribute("locale"));

        Upload widget = (Upload) object;

        // an invalid upload that already carries a validation error is not validated again
        if (!widget.isValid()) {
            // An invalid upload that carries no error falls through and is checked below.
            if (widget.getValidationError() != null) {
                return null;
            }
        }

        Part part = getPart(widget, validationService.getRequest());
        if (part == null) {
            // no file uploaded, nothing to validate
            return null;
        }

        // .vox files are not checked here
        if (part.getFileName().endsWith(".vox")) {
            return null;
        }

        // Check Sample rate, bit size, number of channels and encoding
        try {
            // AudioSystem.getAudioInputStream needs a stream that supports mark and reset to probe
            // the header, and the buffering wrapper provides this.
            BufferedInputStream buffInputStream = new BufferedInputStream(part.getInputStream());
            AudioInputStream audioInput = AudioSystem.getAudioInputStream(buffInputStream);
                
            AudioFormat format = audioInput.getFormat();
            // Checks stop at the first mismatch, and all of them share one key, so their order
            // does not change the result. For example, a 44100 Hz stereo file fails here on sample
            // rate alone.
            if (format.getSampleRate() != 8000) {
                return new ValidationError("upload.audio.rejected", true);
            } else if (format.getSampleSizeInBits() != 8) {
                return new ValidationError("upload.audio.rejected", true);
            } else if (format.getChannels() != 1) {
                return new ValidationError("upload.audio.rejected", true);
            } else if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                    && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
                return new ValidationError("upload.audio.rejected", true);
            }
        } catch (UnsupportedAudioFileException audioError) {
            return new ValidationError("upload.audio.rejected", true);
        } catch (IOException ioError) {
            return new ValidationError("upload.audio.rejected", true);
        }

        return null;
    }

    /**
     * Prefers the widget's own value. Otherwise it looks up the request by widget id and keeps the
     * entry only if it is a Part, so a plain string parameter or a missing entry gives null.
     */
    private Part getPart(Widget widget, Request request) {
        Part part = null;

        // first, try and get the part from the value of this widget
        if (widget.getValue() != null) {
            part = (Part) widget.getValue();
        } else {

            // otherwise get the part from the request
            Object object = request.get(widget.getId());
            if (object != null && object instanceof Part) {
                part = (Part) object;
            }
        }

        return part;
    }

    /**
     * True only for non-strict checks of String or a type String can be assigned to, such as
     * Object or CharSequence.
     */
    public boolean supportsType(Class clazz, boolean strict) {
        if (clazz.isAssignableFrom(String.class) && !strict) {
            return true;
        } else {
            return false;
        }
    }

}
