package com.quabelor.reb.client.validation;

import com.quabelor.reb.exceptions.ValidationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ValidationResult is a class used to return the status of a validation 
 * performed on a component of an Object or Bean.  It helps encapsulate the
 * context, status and message of a validation result for processing by a 
 * client or server.  The result can represent information, a warning, or
 * an error and holds optional message arguments if a message key with placeholders
 * needs to be returned as the message.
 * @ClientSide
 * @see ValidationResults
 */
public class ValidationResult implements Serializable {

	private static final long serialVersionUID = 2605864614705681893L;

	public enum Status {SUCCESS, WARNING, ERROR, INFO}
	
	public enum Type {
		
		PROPERTY("properties"), 
		RECIPIENT("recipients"), 
		DEVICEFILTER("deviceFilter"), 
		APPLICATION("engine"), 
		MESSAGE_PANEL("form"),
		RESPONSE_CHOICE("response choice");
		
		private String type;
		
		Type(String type) {
			this.type = type;
		}
		
		/**
		 * Yields the label rather than the constant name; for example, RECIPIENT prints
		 * "recipients".
		 */
		public String toString() {
			return this.type;
		}
		
	}
	
	private String context = null;
	private String key = null;
	private Status status = null;
	private List<String> messageArgs = null;
	private Type type;

	public ValidationResult() {
		this(null, Type.PROPERTY);
	}
	
	public ValidationResult(String context) {
		this(context, Type.PROPERTY);
	}
	
	/**
	 * 
	 * @param context the context of the validation (i.e. the name of the property being 
	 * validated).  May be null if there is no contextual information needed.
	 */
	public ValidationResult(String context, Type type) {
		// A fresh result counts as a success with no key until a message is added.
		this.status = Status.SUCCESS;
		this.context = context;
		this.key = null;
		this.messageArgs = null;
		this.type = type;
	}
	
	public ValidationResult addSuccessMessage(String key) {
		addMessage(Status.SUCCESS, key, new ArrayList<String>());
		return this;
	}
	
	public ValidationResult addWarningMessage(String key) {
		addWarningMessage(key, new ArrayList());
		return this;
	}
	
	public ValidationResult addWarningMessage(String key, List<String> messageArgs) {
		addMessage(Status.WARNING, key, messageArgs);
		return this;
	}
	
	public ValidationResult addErrorMessage(String messageKey) {
		addMessage(Status.ERROR, messageKey, new ArrayList<String>());
		return this;
	}

	public ValidationResult addErrorMessage(String messageKey, List<String> messageArgs) {
		addMessage(Status.ERROR, messageKey, messageArgs);
		return this;
	}
	
	/**
	 * Each call overwrites status, key and arguments, so a result holds only the last message
	 * added.
	 */
	public ValidationResult addMessage(Status status, String key, List<String> messageArgs) {
		this.status = status;
		this.key = key;
		this.messageArgs = messageArgs;
		return this;
	}
	
	public String getContext() {
		return this.context;
	}
        
        public String getKey() {
                return this.key;
        }
	
	public Status getStatus() {
		return this.status;
	}

	public List<String> getMessageArgs() {
		return this.messageArgs;
	}
	
	public boolean isSuccess() {
		return Status.SUCCESS == getStatus();
	}

	public boolean isWarning() {
		return Status.WARNING == getStatus();
	}

	public boolean isError() {
		return Status.ERROR == getStatus();
	}
	
	public boolean isInfo() {
	    return Status.INFO == getStatus();
	}
	
	public Type getType() {
		return this.type;
	}
	
	/**
	 * Returns without throwing unless the result is an error. An error result is wrapped alone in
	 * a new ValidationResults.
	 */
	public static void throwAsValidationException(ValidationResult validationResult) throws ValidationException {		
		if (validationResult.isError()) {
			ValidationResults results = new ValidationResults();
			results.addResult(validationResult);				
			ValidationException ex = new ValidationException();
			ex.setValidationResults(results);
			throw ex;		
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("ValidationResult:");
		sb.append("Status [").append(this.status).append("], ");
		sb.append("Context [").append(this.context).append("], ");
		sb.append("Key [").append(this.key).append("], ");
		sb.append("Message Args [");
		if (this.messageArgs != null) {
			for (String arg : this.messageArgs) {
				sb.append("(").append(arg).append(")");
			}
		} else {
			// Appends "null" when no argument list was ever set.
			sb.append(this.messageArgs);
		}
		sb.append("]");
		return sb.toString();
	}

	public void addErrorMessage(String errorKey, String... messageArgs) {
		// The list is fixed-size and backed by the varargs array. A call with only a key resolves
		// to the single-argument overload, not to this one.
		addErrorMessage(errorKey, Arrays.asList(messageArgs));
	}

	public void setContext(String context) {
		this.context = context;
	}
	
}
