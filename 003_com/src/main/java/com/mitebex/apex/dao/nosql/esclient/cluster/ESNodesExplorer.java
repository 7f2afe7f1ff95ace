/*
 * Keeps the Elasticsearch client's host list current by polling cluster node info on a Timer.
 * initialScheduleExplorer starts the first poll two minutes out. Each Explorer run queries nodes
 * through the factory's client, turns each node's http address into a URL and passes the list to
 * refreshHostUrls. It then schedules a fresh Explorer after the interval, so polling continues as
 * a chain of one-shot tasks. stop cancels the shared timer.
 */
package com.mitebex.apex.dao.nosql.esclient.cluster;

import com.mitebex.apex.dao.nosql.LogMessages;
import com.mitebex.apex.dao.nosql.esclient.ESClientFactory;
import com.mitebex.apex.dao.nosql.esclient.core.NodeInfo;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfo;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfoResult;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to discover nodes by querying Elasticsearch node info periodically. 
 *
 */
public class ESNodesExplorer {

	private static final LogProxy logProxy = new LogProxy(ESNodesExplorer.class);
	private final ESClientFactory clientFactory;
	private final Timer timer;
	private final long interval;
	
	public class Explorer extends TimerTask {
		
		/**
		 * Query nodes info and reset client with the set of nodes returned by the query.
		 */
		@Override
		public void run() {
			NodesInfo action = new NodesInfo();
			try {
				NodesInfoResult result = getClientFactory().getESClient().queryNodeInfo(action);
				if (!result.isOk()) {
					logProxy.logError(LogMessages.FAILED_QUERY_NODES, result.getJson());
					// Returning here still reaches the finally block, so the next poll is
					// scheduled.
					return;
				}
				List<NodeInfo> nodes = result.getNodes();
				List<String> httpHosts = new ArrayList<String>(nodes.size());
				for(NodeInfo n : nodes) {
					String httpAddress = n.getHttpAddress();
					if (null != httpAddress && !httpAddress.isEmpty()) {
						// strip the wrapping around the address, e.g. "inet[/host:port]"
						String cleanHttpAddress = "http://" + httpAddress.substring(6, httpAddress.length() - 1);
						httpHosts.add(cleanHttpAddress);
					}
					getClientFactory().refreshHostUrls(httpHosts);
				}
			} catch (Exception e) {
				logProxy.logError(LogMessages.FAILED_QUERY_NODES, e.getMessage());				
			} finally {
				// Runs even after a failed query or an exception, so one bad poll does not end the
				// chain; a new task is needed because a TimerTask can be scheduled only once.
				timer.schedule(new Explorer(), interval);
			}
		}		
	}
	
	/**
	 * Constructor.
	 * @param clientFactory ESClientFactory
	 * @param interval polling interval
	 */
	public ESNodesExplorer(ESClientFactory clientFactory, long interval) {
		this.clientFactory = clientFactory;
		this.interval = interval;
		this.timer = new Timer();
	}
	
	public void initialScheduleExplorer() {
		timer.schedule(new Explorer(), TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));		
	}
	
	public void stop() {
		timer.cancel();
	}

	private ESClientFactory getClientFactory() {
		return clientFactory;
	}
}
