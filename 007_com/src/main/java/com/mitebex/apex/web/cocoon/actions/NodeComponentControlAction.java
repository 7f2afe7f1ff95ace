/*
 * Starts, stops or removes the node components whose ids were selected, picking the operation from
 * the submit button pressed. The else-if chain runs at most one operation, checked in start, stop,
 * remove order. Removal is refused for any component that is not stopped, and those names go back
 * to the page in the "undeletableDeviceEngineNames" request attribute.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.web.services.NodeComponentServiceView;
import com.mitebex.apex.web.view.NodeComponentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

public class NodeComponentControlAction extends ApplicationContextAwareAction {

    /**
      * Method act.
      *
      * @param redirector Redirector
      * @param resolver SourceResolver
      * @param objectModel Map
      * @param source String
      * @param parameters Parameters
      * @return Map
      * @throws Exception
      */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source,
	Parameters parameters) throws Exception {

	NodeComponentServiceView service = getWebuiUtil().getNodeComponentServiceView();
	List<String> nodeComponentIds = getActionIds(objectModel);

	if (isActionSubmitted(objectModel, "startButton")) {
	    for (String id : nodeComponentIds) {
		// Starting needs the component's type, so each id is looked up before startNodeComponent
		// is called.
		NodeComponentView nodeComponent = service.getNodeComponentById(id);
		service.startNodeComponent(id, nodeComponent.getType());
	    }
	} else if (isActionSubmitted(objectModel, "stopButton")) {
	    for (String id : nodeComponentIds) {
		service.stopNodeComponent(id);
	    }
	} else if (isActionSubmitted(objectModel, "removeButton")) {
	    List<String> undeletableDeviceEngineNames = new ArrayList<String>();
	    for (String nodeComponentId : nodeComponentIds) {
		NodeComponentView deviceEngine = service.getNodeComponentById(nodeComponentId);
		// The node's timestamp is set from the service's UTC date on every looked-up component,
		// before the stopped check, so running components get it as well.
		deviceEngine.getNode().setCurrentTimestamp(service.getUTCDate());

		if (deviceEngine.isStopped()) {
		    service.remove(deviceEngine);
		} else {
		    undeletableDeviceEngineNames.add(deviceEngine.getName());
		}
	    }
	    if (!undeletableDeviceEngineNames.isEmpty()) {
		// Case is ignored, so "beta" and "Alpha" are listed as "Alpha", "beta"; the attribute is
		// set only when some component was refused.
		Collections.sort(undeletableDeviceEngineNames, String.CASE_INSENSITIVE_ORDER);
		getRequest(objectModel).setAttribute("undeletableDeviceEngineNames", undeletableDeviceEngineNames);
	    }
	}
	return null;
    }
}
