/*
 * Caps the number of notification-server and application-server nodes. Before saveOrUpdate or any
 * persist* call whose first argument is a NodeImpl, a new node is counted against
 * NUMBER_OF_NS_NODES or NUMBER_OF_AS_NODES from the registry. Other node kinds and existing nodes
 * pass unchecked.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.services.view.NodeService;

import java.lang.reflect.Method;

/**
 * Interceptor for NodeService used to verify License  
 */
public class NodeServiceLicenseInterceptor extends LicenseInterceptor {

  public void before(Method method, Object[] args, Object target) throws Throwable {
	  if ((method.getName().equals("saveOrUpdate") || 
			  method.getName().startsWith("persist")) && 
			  args[0] instanceof NodeImpl) {

		Node node = (Node)args[0];
		if (node != null && node.isNew()) {
			if (node.isNotificationServer()) {
				Integer value = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_NS_NODES);
				// Since && binds tighter than ||, this rejects when no value is licensed, or when
				// the limit is not -1 and the active count already reaches it. Example: a limit of
				// 3 with 3 active nodes rejects the fourth. The application-server branch below
				// follows the same rule.
				if (value == null || value.intValue() != -1 && getNodeService().getSystemActiveNSNodeCount() >= value.intValue()) {
				   	 throw new TelviRoLicenseViolatedException	(logString(
							LogMessages.NODES_EXCEED, 
							value == null ? "None" : value.toString()));
				}
			} else if (node.isApplicationServer()) {
				Integer value = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_AS_NODES);

				if (value == null || value.intValue() != -1 && getNodeService().getSystemActiveASNodeCount() >= value.intValue()) {
					 throw new TelviRoLicenseViolatedException (logString(
							LogMessages.NODEA_EXCEED, 
							value == null ? "None" : value.toString()));
				}
			}
		}
     }
  }

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
	}

	public NodeService getNodeService() {
        return (NodeService) getBean("nodeService");
    }
}
