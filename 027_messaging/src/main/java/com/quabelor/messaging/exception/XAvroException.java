/*
 * Base unchecked exception of the messaging code. Its two constructors take a message, with or
 * without a cause, and pass both straight to RuntimeException.
 */
package com.quabelor.messaging.exception;

/**
 * Unchecked failure of the xAvro messaging library, e.g. a class registered for a topic that is
 * neither an XAvroGenericRecord nor a SpecificRecord.
 */
public class XAvroException extends RuntimeException {

    public XAvroException(String message) {
        super(message);
    }

    public XAvroException(String message, Throwable cause) {
        super(message, cause);
    }
}
