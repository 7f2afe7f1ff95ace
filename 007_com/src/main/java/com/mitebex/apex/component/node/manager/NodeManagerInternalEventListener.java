/*
 * Declares seven no-argument callbacks for node manager internal events; handlers receive no event
 * data and must fetch any state themselves.
 */
package com.mitebex.apex.component.node.manager;

public interface NodeManagerInternalEventListener {

	public void onCheckConfigurationActivityEvent();

	public void onKeepAliveEvent();

	public void onFailoverCheckEvent();

	public void onCheckMessagesEvent();

	public void onCheckSessionEvent();

	public void onCheckComponentStatisticsEvent();

	public void onCheckLogHibernateStatisticsEvent();

}
