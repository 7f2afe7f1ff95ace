package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.validation.MessagePanelValidator;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;

/**
 * @see MessagePanelValidator
 */
public class MessagePanelServerSideValidator implements Serializable
{
	/**
	 * Field-level rules come from this shared validator; the uniqueness check needs the service
	 * and is added on top.
	 */
	protected MessagePanelValidator validator = null;
	
	protected MessagePanelService service = null;
	
	/**
	 * Create a new {@link MessagePanelServerSideValidator} with the given {@link MessagePanelService}.
	 * 
	 * @param service - The {@link MessagePanelService} to be used by the server-side validator.
	 */
	public MessagePanelServerSideValidator( MessagePanelService service )
	{
		// Uses a fresh shared validator, so the field rules here match the ones the client
		// applies.
		this( service, new MessagePanelValidator() );
	}
	
	/**
	 * @param service - The {@link MessagePanelService} to be used by the server-side validator.
	 * @param validator - The {@link MessagePanelValidator} to be used by the server-side validator.
	 */
	protected MessagePanelServerSideValidator( MessagePanelService service, MessagePanelValidator validator )
	{
		this.service = service;
		this.validator = validator;
	}
	
	/**
	 * Validate all properties on the {@link MessagePanel} object.  This method 
	 * currently enforces the uniqueness rules of the name of the {@link MessagePanel}.
	 * 
	 * @param panel
	 * @return The {@link ValidationResults} after validating the message panel
	 */
	public ValidationResults validateMessagePanel( MessagePanel panel )
	{
		ValidationResults results = new ValidationResults();
		// Both checks always run, so one call reports name and description errors together.
		results.addResult( validateName( panel ) );
		results.addResult( validateDescription( panel ) );
		return results;
	}
	
	/**
	 * This method handles all of the unique name validation of a {@link MessagePanel}.  A 
	 * {@link MessagePanel} must have a unique name within the application.  
	 * Errors are only recorded in the returned {@link ValidationResult}.
	 * 
	 * @param panel - the {@link MessagePanel} with the name to validate.
	 */
	public ValidationResult validateName( MessagePanel panel )
	{
		ValidationResult result = this.validator.validateName( panel );
		
		// The uniqueness lookup runs only when the shared validator accepts the name, so an empty
		// or malformed name gets only its own format errors and never reaches the service.
		if ( result.isSuccess() )
		{
			if ( !this.service.isMessagePanelNameUnique( panel ) )
			{
				// The duplicate-name error goes on the same result as the format errors, so
				// callers see every name problem in one place.
				result.addErrorMessage( "nameAlreadyInUse" );
			}
		}
		
		return result;
	}
	
	/**
	 * Validates just the description of the {@link MessagePanel}.
	 * 
	 * @param panel
	 */
	public ValidationResult validateDescription( MessagePanel panel )
	{
		return this.validator.validateDescription( panel );
	}
}
