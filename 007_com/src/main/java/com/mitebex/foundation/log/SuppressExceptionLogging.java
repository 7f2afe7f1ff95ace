package com.mitebex.foundation.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose exception handlers must not be logged by {@link ExceptionLogging}: the
 * method handles the exceptions it catches itself. Read at run time through reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SuppressExceptionLogging {
}
