/*
 * Marks a successful incident; it adds no state of its own and passes the external key and details
 * straight to Incident.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Map;

/**
 * A row, field or table that was synchronized without error.
 */
public class SuccessIncident extends Incident {

	public SuccessIncident(String externalKey, Map<String, ?> details) {
		super(externalKey, details);
	}
}
