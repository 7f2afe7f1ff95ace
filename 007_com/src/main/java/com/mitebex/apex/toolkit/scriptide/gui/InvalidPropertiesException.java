/*
 * A checked exception carrying only a message, so code that reads properties must catch or declare
 * it when a value entered is ill-formed.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

/**
 * Thrown by a properties dialog when a value entered is ill-formed; the dialog stays open.
 */
public class InvalidPropertiesException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPropertiesException(String message) {
		super(message);
	}
}
