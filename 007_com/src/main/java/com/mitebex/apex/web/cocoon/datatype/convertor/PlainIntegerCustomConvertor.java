package com.mitebex.apex.web.cocoon.datatype.convertor;

import java.util.Locale;

import org.apache.cocoon.forms.datatype.convertor.ConversionResult;
import org.apache.cocoon.forms.datatype.convertor.Convertor.FormatCache;
import org.apache.cocoon.forms.datatype.convertor.PlainIntegerConvertor;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.excalibur.xml.sax.XMLizable;

/**
 * Subclass of {@link PlainIntegerConvertor} that can use an alternative error message
 */
public class PlainIntegerCustomConvertor extends PlainIntegerConvertor
{
    /**
     * Null means no replacement message, so a failed conversion keeps the error produced by the
     * superclass.
     */
    private XMLizable failMessage;

    /**
     * Sets the failure message for this convertor. If set, it will be used as
     * a validation error if the conversion fails.
     * 
     * @param object A validation error object.
     */
    public void setFailMessage(XMLizable object)
    {
        this.failMessage = object;
    }

    /**
     * Returns the failure message for this convertor
     * 
     * @return A {@link ValidationError}
     */
    public ValidationError getFailMessage()
    {
        // Builds a new ValidationError from the stored message on each call; in this class it is
        // only reached after hasFailMessage returned true.
        return new ValidationError(this.failMessage);
    }
    
    /**
     * Indicates if this convertor has been configured with an extra fail
     * message.
     * 
     * @return true if a fail message has been configured, false if not
     * 
     */
    public boolean hasFailMessage()
    {
        return (this.failMessage != null) ? true : false ;
    }
    
    /**
     * Convert the string {@code value} using the superclass implementation; if
     * conversion failed and this convertor is configured with an alternative
     * error message, use it instead. If conversion is successful, return the
     * result verbatim.
     * 
     * @return a {@link ConversionResult}.
     */
    public ConversionResult convertFromString(String value, Locale locale,
            FormatCache cache)
    {
        ConversionResult result = super.convertFromString(value, locale, cache);
        // Successful results are returned unchanged; only a failed result can be replaced.
        return this.setValidationError(result);
    }

    /**
     * Override the error handling if the conversion fails.
     * 
     * @param result the {@link ConversionResult} to send back to the caller
     * @return The original conversion result or {@code result} with the error
     *         replaced by an alternative error if one has been configured.
     * 
     */
    private ConversionResult setValidationError(ConversionResult result)
    {
        if (!result.isSuccessful() && this.hasFailMessage())
        {
            // The replacement holds only the configured message, so the superclass error detail is
            // not passed on.
            return new ConversionResult(this.getFailMessage());
        }
        else
        {
            return result;
        }
    }

}
