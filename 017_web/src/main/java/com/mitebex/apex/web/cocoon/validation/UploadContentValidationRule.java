package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.xml.data.Spreadsheet;

import java.io.UTFDataFormatException;
import java.util.Locale;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRule;
import org.apache.cocoon.forms.formmodel.Upload;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.servlet.multipart.Part;
import org.jdom.input.JDOMParseException;
import org.outerj.expression.Expression;
import org.outerj.expression.ExpressionContext;
import org.outerj.expression.ExpressionException;
import org.xml.sax.SAXParseException;

/**
 * Uses the flag on the upload element to determine if the uploaded content
 * should be validated as XML.  If the content should be parsed as XML, then it
 * is parsed into a Spreadsheet JDOM Document and if the class initialization
 * throws an exception, a validation error is returned to indicate an invalid
 * xml document.
 ******************************************************************************/
public class UploadContentValidationRule extends AbstractValidationRule {
	
	private Expression validateXMLExpression;
	
	private Context context;
	
	public UploadContentValidationRule(Context context, Expression validateXMLExpression) {
		this.context = context;
		this.validateXMLExpression = validateXMLExpression;
	}
	
	public ValidationError validate(Object value, ExpressionContext expressionContext) {
		try {
			WebFormValidatorUtility validationService = new WebFormValidatorUtility(this.context);
			ErrorMessageService errorMsgService = validationService.getErrorMessageService();
			Locale locale = new Locale((String)validationService.getSession().getAttribute(
					"locale"));
			
			Upload widget = (Upload) value;
			ErrorMessageType errorType;
			// If the widget already carries its own error, return null so no second error is
			// added.
			if (!widget.isValid()) {
				if (widget.getValidationError() != null)
					return null;
			}
			
			// determine if the uploaded text should be validated as xml
			boolean validateXML = (Boolean) validateXMLExpression.evaluate(expressionContext);
			// Uses the widget value, or else the request entry under the widget id.
			Part part = this.getPart(widget, validationService.getRequest());

			if ((errorType = this.validatePart(part, validateXML)) != null) {
				// Unknown failures use the i18n key "upload.content.unknown" and ignore any
				// fail-message.
				if (errorType == ErrorMessageType.UNKNOWN_PROCESSING_ERROR)
					return new ValidationError("upload.content.unknown", true);
				return this.hasFailMessage() ? this.getFailMessage() :
					new ValidationError(errorMsgService.getMessage(locale, errorType));
			} else
				return null;
		}
		catch(ExpressionException expExc) {
			if(! expExc.getMessage().startsWith("Unknown variable"))
				return new ValidationError(expExc.getMessage(), false);
			else
				return null;
		}
	}
	

	/**
	 * Get the uploaded file based on the given widget, falling back to the
	 * request parameter of the widget's id.
	 * 
	 * @param widget a Cocoon form Upload widget holding the uploaded file
	 */
	private Part getPart(Widget widget, Request request) {
		if (widget.getValue() != null)
			return  (Part)widget.getValue();
		
		Object tempObj = request.get(widget.getId());
		if (tempObj != null && tempObj instanceof Part)
			return (Part)tempObj;
		return null;
	}
	
	
	/**
	 * Validates the uploaded file.  If a null or empty Part is given, an
	 * IMPORT_DATA_URL_INVALID error type is returned to indicate that no valid
	 * upload address was specified; otherwise the Part is checked
	 * to determine if it is valid XML.  If the content is invalid, an
	 * INVALID_XML_DATA_FORMAT error type is returned.  If any other exception
	 * occurs, an UNKNOWN_PROCESSING_ERROR type is returned. Otherwise, a null
	 * value is returned to indicate the validation was valid.
	 */
	private ErrorMessageType validatePart(Part part, boolean validateXML) {
		ErrorMessageType errorType = null;
		// A missing or zero-size upload is an error even when XML validation is off.
		if (part == null || part.getSize() == 0)
			errorType = ErrorMessageType.IMPORT_DATA_URL_INVALID;
		else {
			try {
				// The Spreadsheet is built only to see whether parsing throws, and the result is
				// discarded. The specific parse exceptions must stay before the catch for
				// Exception.
				if (validateXML) new Spreadsheet(part.getInputStream());
			} catch (UTFDataFormatException uExc) {
				errorType = ErrorMessageType.INVALID_XML_DATA_FORMAT;
			} catch (JDOMParseException jdomExc) {
				errorType = ErrorMessageType.INVALID_XML_DATA_FORMAT;
			} catch (SAXParseException saxExc) {
				errorType = ErrorMessageType.INVALID_XML_DATA_FORMAT;
			} catch (Exception excep) {
				errorType = ErrorMessageType.UNKNOWN_PROCESSING_ERROR;
			}
		}
		return errorType;
	}
	
	
	/**
	 * This rule supports non-array String values.
	 * 
	 * @param clazz
	 * @param arrayType
	 * @return boolean
	 */
	public boolean supportsType(Class clazz, boolean arrayType) {
		// isAssignableFrom accepts String and its supertypes, but not arrays.
		if (clazz.isAssignableFrom(String.class) && !arrayType) {
			return true;
		} else {
			return false;
		}
	}

}
