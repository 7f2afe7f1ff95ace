package com.mitebex.apex.component;

import java.util.List;

/**
 * Common view of queued work. getType tells the kinds apart.
 */
public interface Job {
	public JobType getType();

	/**
	 * Return the cluster ID.
	 *
	 * @return long
	 */
	public long getClusterId ();

	/**
	 * Set the cluster ID.
	 *
	 */
	public void setClusterId(long clusterId);

	public List<Long> getNotificationIds();
}
