package com.mitebex.apex.invoqscript;

/**
 * Names under which the server hands its objects to the scripts (a script reaches them as
 * @name). The constant's name is the object name.
 */
public enum TelviRoScriptObjectName {

	/** The interaction script object of a notification event or response. */
	interaction
}
