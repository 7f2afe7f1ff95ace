/*
 * Wraps a message domain predicate together with one scenario list value. The value is either one
 * being offered or one a scenario already chose. Both constructors end in the same field
 * assignment; the offered form first wraps a plain PredicateListValue in a new
 * ScenarioPredicateListValueImpl. equals is not overridden, so two wrappers of the same value are
 * not equal.
 */
package com.mitebex.apex.web.view.messaging;

import com.mitebex.apex.model.PredicateListValue;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import com.mitebex.apex.model.messaging.ScenarioPredicateListValue;
import com.mitebex.apex.model.messaging.ScenarioPredicateListValueImpl;

/**
 * One value of a list predicate of a message domain, as the messaging pages offer and select it:
 * the message domain predicate and the list value a scenario keeps when the value is selected.
 */
public class MessageDomainListValue {

	private final MessageDomainPredicate messageDomainPredicate;
	private final ScenarioPredicateListValue listValue;

	/**
	 * A value the message domain offers; it gets a new scenario list value, not yet attached to a
	 * scenario predicate.
	 */
	public MessageDomainListValue(MessageDomainPredicate messageDomainPredicate, PredicateListValue value) {
		// The given value is passed on as it is; only the surrounding scenario list value is
		// created here.
		this(messageDomainPredicate, new ScenarioPredicateListValueImpl(null, value));
	}

	/**
	 * A value a scenario has selected.
	 */
	public MessageDomainListValue(MessageDomainPredicate messageDomainPredicate, ScenarioPredicateListValue listValue) {
		this.messageDomainPredicate = messageDomainPredicate;
		this.listValue = listValue;
	}

	public MessageDomainPredicate getMessageDomainPredicate() {
		return messageDomainPredicate;
	}

	public ScenarioPredicateListValue getListValue() {
		return listValue;
	}

	/**
	 * Delegates to the list value, so a null listValue from the second constructor fails here with
	 * NullPointerException.
	 */
	public String getValue() {
		return listValue.getValue();
	}
}
