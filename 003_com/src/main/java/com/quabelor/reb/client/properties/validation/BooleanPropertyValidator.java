/*
 * An empty subclass, so boolean values are checked only by what PropertyValidator itself does.
 */
package com.quabelor.reb.client.properties.validation;

/**
 * Validates yes/no property values. A required value must be chosen (see
 * PropertyValidator.validateValue); a boolean has no other constraint.
 */
public class BooleanPropertyValidator extends PropertyValidator
{
    private static final long serialVersionUID = -4319045217383870862L;
}
