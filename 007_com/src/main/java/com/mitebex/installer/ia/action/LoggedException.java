package com.mitebex.installer.ia.action;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a custom code method whose exceptions are caught and logged through the
 * {@link com.mitebex.installer.support.io.PropertyManager} instead of being thrown to the installer.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LoggedException {
}
