package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Set;

/**
 * Turns the incidents a report keeper collected into a report.
 */
public interface ReportHandler {

	/**
	 * @param incidents the {@link Incident}s, in the order they were submitted
	 * @return the report text
	 */
	public String process(Set incidents);
}
