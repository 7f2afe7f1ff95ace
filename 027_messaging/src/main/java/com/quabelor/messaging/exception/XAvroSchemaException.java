/*
 * As a subtype of XAvroException, it is also caught by any catch of that type; it adds nothing
 * beyond narrowing the type.
 */
package com.quabelor.messaging.exception;

/**
 * A schema could not be found, loaded, parsed or registered for a record type or topic.
 */
public class XAvroSchemaException extends XAvroException {

    public XAvroSchemaException(String message) {
        super(message);
    }

    public XAvroSchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
