/*
 * When removeButton is submitted, removes each selected cluster by id. A cluster whose removal
 * throws is reported with a localized REMOVE_CLUSTER message naming it, and the messages are
 * stored in the request attribute "errorMessages". act always returns null.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class ClusterAction extends ApplicationContextAwareAction {

	public ClusterAction() {
		super();
	}

	public Map act(Redirector redirector, SourceResolver resolver, Map objectMap, String s,
		Parameters parameters) throws Exception {
		Request req = ObjectModelHelper.getRequest(objectMap);
		if (isActionSubmitted(objectMap, "removeButton")) {
			// The ids come straight from WebUIUtility, the same list that getActionIds(objectMap)
			// would return.
			Collection<String> clusterIds = getWebuiUtil().getActionIds( req);
			deleteClusters( req, clusterIds);
		}
		return null;
	}

    /****************************************************************
     * Do the work of deleting clusters checks for 
     * exceptions, and in the case of an exception sets 
     * and attribute that the display uses to show the user what
     * happened
     *  
     * @param request Will be loaded with errorMessages if the
     * service throws an exception. This will be used on the screen 
     * to show the user what happened
     *  
     * @param clusterIds collection of cluster ids to delete
     ****************************************************************/
	private void deleteClusters(Request request, Collection<String> clusterIds) {
		ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();
		// The session must hold a "locale" string, because the Locale constructor throws
		// NullPointerException when given null.
		Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
		ClusterService service = getClusterService();

		// At most one message is produced per id, so the id count is enough capacity.
		ArrayList<String> errorMessages = new ArrayList<String>(clusterIds.size());

		for (String clusterId: clusterIds) {
			// Each removal has its own try, so one failure does not stop the rest of the ids.
			try {
				service.removeCluster(clusterId);
			} catch (Exception e) {
				// The cluster is fetched only after its removal fails, and only so that its name
				// can go in the message.
				Cluster cluster = service.getClusterById(clusterId);
				String msg = messageService.getMessage(locale, ErrorMessageType.REMOVE_CLUSTER,
						cluster.getName());
				errorMessages.add(msg);
			}
		}

		// The attribute is set only when something failed, so the display can test whether it is
		// present.
		if (!errorMessages.isEmpty()) {
			request.setAttribute("errorMessages", errorMessages);
		}
	}
}
