/*
 * Base of the results a report keeper collects. The key and details are fixed at construction. The
 * process level and table name are filled in afterwards through setters, so both are null until
 * those setters are called.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Map;

/**
 * One result submitted to a {@link ReportKeeper}: the external key of the row (or the name of the
 * table or field) it is about, the details given with it, and the process level and table that
 * were current when it was submitted.
 */
public abstract class Incident {

	private final String externalKey;
	private final Map<String, ?> details;
	/**
	 * Null until setProcessLevel is called; the constructor leaves it unset.
	 */
	private ProcessLevel processLevel;
	private String tableName;

	/**
	 * Only subclasses can create incidents. The details map is kept as the same reference, not
	 * copied, so later changes by the caller show through getDetails.
	 */
	protected Incident(String externalKey, Map<String, ?> details) {
		this.externalKey = externalKey;
		this.details = details;
	}

	public String getExternalKey() {
		return externalKey;
	}

	/**
	 * @return the details submitted with the incident; may be null
	 */
	public Map<String, ?> getDetails() {
		return details;
	}

	public ProcessLevel getProcessLevel() {
		return processLevel;
	}

	public void setProcessLevel(ProcessLevel processLevel) {
		this.processLevel = processLevel;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
