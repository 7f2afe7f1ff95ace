package com.mitebex.apex.component.scheduling;

/**
 * JMX view of the scheduled jobs that are running. Each attribute is 1 while the job or job step
 * runs and 0 otherwise.
 */
public interface JobMXBean {

	/** @return 1 while expired data is purged, else 0 */
	int getPurgingExpired();

	/** @return 1 while expired coverages are purged, else 0 */
	int getPurgingCoverages();

	/** @return 1 while expired revision data is purged, else 0 */
	int getPurgingRevision();

	/** @return 1 while expired low use user data is purged, else 0 */
	int getPurgingLowUse();

	/** @return 1 while expired recipient performance data is purged, else 0 */
	int getPurgingPerformance();

	/** @return 1 while expired statistics data is purged, else 0 */
	int getPurgingStats();

	/** @return 1 while expired security audit data is purged, else 0 */
	int getPurgingSecurityAudit();

	/** @return 1 while deleted data is purged, else 0 */
	int getPurgingDeleted();

	/** @return 1 while the Epic data synchronisation process runs, else 0 */
	int getRunningEpic();

	/** @return 1 while deleted companies are purged, else 0 */
	int getPurgingDeletedCompany();
}
