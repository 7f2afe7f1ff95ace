/*
 * Pairs an enhanced message predicate with a string value as a model object. Identity and the
 * required-field list both rest on that same pair, which is handed to the inherited equates and
 * required-list helpers.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;

import java.util.List;

public class EnhancedMessagePredicateValueImpl
	extends TelviRoModelObject
	implements EnhancedMessagePredicateValue {

	// --------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// --------------------------------------------------------------------------------------------

	private EnhancedMessagePredicate enhancedMessagePredicate;
	private String value;
	
	// --------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// --------------------------------------------------------------------------------------------

	public EnhancedMessagePredicateValueImpl() {
		super();
	}

	/**
	 * Chains to the no-argument constructor first so the base-class setup runs before the two
	 * setters store the predicate and value; neither setter rejects null.
	 */
	public EnhancedMessagePredicateValueImpl(EnhancedMessagePredicate enhancedMessagePredicate, String value) {
		this();
		setEnhancedMessagePredicate(enhancedMessagePredicate);
		setValue(value);
	}
	
	// --------------------------------------------------------------------------------------------
	//
	// Accessors
	//
	// --------------------------------------------------------------------------------------------
	
	public EnhancedMessagePredicate getEnhancedMessagePredicate() {
		return enhancedMessagePredicate;
	}

	public void setEnhancedMessagePredicate(EnhancedMessagePredicate enhancedMessagePredicate) {
		this.enhancedMessagePredicate = enhancedMessagePredicate;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	// --------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	// --------------------------------------------------------------------------------------------
	
	public List<Object> registerMyEquates() {
		// Supplies the predicate and the value, in that order, to the inherited createEquatesList,
		// so the pair is what identifies an instance.
		return createEquatesList(getEnhancedMessagePredicate(), getValue());
	}

	protected List<Object> registerRequired() {
		// Marks the same two fields that form identity as required, so an instance needs both a
		// predicate and a value to satisfy the base-class check.
		return createRequiredList(getEnhancedMessagePredicate(), getValue());
	}

}
