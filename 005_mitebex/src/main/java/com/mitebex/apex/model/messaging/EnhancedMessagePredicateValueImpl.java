/*
 * Holds a single string value together with the predicate that owns it, as stored in a predicate's
 * value set. Both fields are listed as the identity and required properties, which lets a
 * predicate find or remove a value by building a new instance with the same predicate and string.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.TelviRoModelObject;

import java.util.List;

public class EnhancedMessagePredicateValueImpl extends TelviRoModelObject
                                                implements EnhancedMessagePredicateValue
{
	private EnhancedMessagePredicate enhancedMessagePredicate;

	private String value;

    public EnhancedMessagePredicateValueImpl() {
    	
	}
    
    public EnhancedMessagePredicateValueImpl(final EnhancedMessagePredicate enhancedMessagePredicate, final String value)
    {
        setEnhancedMessagePredicate(enhancedMessagePredicate);
        setValue(value);
    }

    public EnhancedMessagePredicate getEnhancedMessagePredicate()
    {
        return this.enhancedMessagePredicate;
    }

    public void setEnhancedMessagePredicate(final EnhancedMessagePredicate enhancedMessagePredicate)
    {
        this.enhancedMessagePredicate = enhancedMessagePredicate;
    }
    
	@Override
	public String getValue()
	{
		return value;
	}

    public void setValue(final String value)
    {
		this.value = value;
	}

	public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[] {getEnhancedMessagePredicate(), getValue()});
    }
    
    protected List<Object> registerRequired()
    {
        return createRequiredList(new Object[] {getEnhancedMessagePredicate(), getValue()});
    }  
}
