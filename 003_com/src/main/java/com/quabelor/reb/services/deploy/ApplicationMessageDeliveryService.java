/*
 * Declares the single entry point that sends a panel message. It returns a long and can reject the
 * input with a ValidationException.
 */
package com.quabelor.reb.services.deploy;

import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.exceptions.ValidationException;
import java.util.List;

/**
 * Turns a message sent from a message panel into an event: tokens, attachments, recordings and the
 * audit records of its creation.
 */
public interface ApplicationMessageDeliveryService
{
    /**
     * The isPreview flag lets the same call serve previews as well as real sends, with the sending
     * Person passed alongside.
     */
    long sendApplicationMessage(ApplicationMessageHeader messageHeader, List<PropertyValue> propertyValueList, Person person, boolean isPreview) throws ValidationException;
}
