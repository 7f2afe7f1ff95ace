package com.mitebex.apex.component.scheduling;

import java.lang.management.ManagementFactory;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;

/**
 * A holder class for all job MX data. All details about individual statistics and their units in the method summaries in interface {@link JobMXBean}.
 */
public class JobMXHolder implements JobMXBean {

	/**
	 * The single instance for the process
	 */
	public static final JobMXHolder instance = new JobMXHolder();

	/**
	 * Every flag starts false, so each getter reports 0 until its setter is called with true.
	 */
	private boolean purgingExpired;
	private boolean purgingCoverages;
	private boolean purgingRevision;
	private boolean purgingLowUse;
	private boolean purgingPerformance;
	private boolean purgingStats;
	private boolean purgingSecurityAudit;
	private boolean purgingDeleted;
	private boolean purgingDeletedCompany;
	/**
	 * Set by ProcessEpicDatasyncJob while its external process runs.
	 */
	private boolean runningEpic;

	/**
	 * Register this class for MBean access
	 */
	public static void register() {
		// Call register() once per process. A second call finds the name already taken and fails
		// with InstanceAlreadyExistsException, which is an OperationsException and is rethrown
		// unchecked.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			// A malformed name would throw MalformedObjectNameException, also an
			// OperationsException, so it is handled by the same catch.
			ObjectName name = new ObjectName("com.quabelor:type=JobTiming");
			mbs.registerMBean(instance, name);
		} catch (OperationsException e) {
			// Checked JMX exceptions, including NotCompliantMBeanException, are wrapped so that
			// callers need no throws clause.
			throw new RuntimeException(e);
		} catch (MBeanRegistrationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Private, so instance is the only object and every job updates the same flags that JMX reads.
	 */
	private JobMXHolder() {
	}

	@Override
	public int getPurgingExpired() {
		// The interface exposes an int, so true is reported as 1 and false as 0. The other getters
		// follow the same mapping.
		return purgingExpired ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingExpired(boolean running) {
		this.purgingExpired = running;
	}

	@Override
	public int getPurgingCoverages() {
		return purgingCoverages ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingCoverages(boolean running) {
		this.purgingCoverages = running;
	}

	@Override
	public int getPurgingRevision() {
		return purgingRevision ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingRevision(boolean running) {
		this.purgingRevision = running;
	}

	@Override
	public int getPurgingLowUse() {
		return purgingLowUse ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingLowUse(boolean running) {
		this.purgingLowUse = running;
	}

	@Override
	public int getPurgingPerformance() {
		return purgingPerformance ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingPerformance(boolean running) {
		this.purgingPerformance = running;
	}

	@Override
	public int getPurgingStats() {
		return purgingStats ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingStats(boolean running) {
		this.purgingStats = running;
	}

	@Override
	public int getPurgingSecurityAudit() {
		return purgingSecurityAudit ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingSecurityAudit(boolean running) {
		this.purgingSecurityAudit = running;
	}

	@Override
	public int getPurgingDeleted() {
		return purgingDeleted ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setPurgingDeleted(boolean running) {
		this.purgingDeleted = running;
	}

	@Override
	public int getRunningEpic() {
		return runningEpic ? 1 : 0;
	}

	/**
	 * Sets whether the job is running
	 * 
	 * @param running
	 *            - whether the job is running
	 */
	public void setRunningEpic(boolean running) {
		this.runningEpic = running;
	}

	@Override
	public int getPurgingDeletedCompany() {
		return purgingDeletedCompany ? 1 : 0;
	}

	/**
	 * Same contract as the other setters: true while the job runs, false once it ends.
	 */
	public void setPurgingDeletedCompany(boolean purgingDeletedCompany) {
		this.purgingDeletedCompany = purgingDeletedCompany;
	}

}
