package com.mitebex.foundation.interpreter.invoqscript;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public methods of a {@link ScriptObject} that a script may call. The interpreter
 * (ObjectOrientedAction) skips the methods of a script object that do not carry it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InterpreterAccessable {
}
