package com.mitebex.apex.component;

/**
 * Kind of queued work sent to a device engine.
 */
public enum JobType {
	/** deliver notifications */
	Notification,
	/** query the provider for the status of notifications */
	Query,
	/** contact a device */
	Contact
}
