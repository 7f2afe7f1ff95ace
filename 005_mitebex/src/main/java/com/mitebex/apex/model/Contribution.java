package com.mitebex.apex.model;

/**
 * Declared order is POSITIVE, NEUTRAL, NEGATIVE. Reordering it changes ordinal() and compareTo.
 */
public enum Contribution {
	POSITIVE,NEUTRAL,NEGATIVE,
	/** Used by ResponseDefinedMessage when a response has no contribution; appended last so the ordinals above stay unchanged. */
	NONE
}
