/*
 * Declares the persistence operations on node components that the web layer uses. These cover
 * reads per node and by id, saving, merging and removal. The interface also declares system-wide
 * counts of device engines and of active or running components, filtered by ComponentType, and a
 * call for the current UTC date.
 */
package com.mitebex.apex.web.dao;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.web.view.NodeComponentView;
import com.mitebex.apex.web.view.PhoneDeviceEngineViewImpl;
import java.sql.Timestamp;
import java.util.List;

/**
 * Persistence of the node components the web pages configure.
 */
public interface NodeComponentDAOView {

	List<NodeComponentView> getAllComponentsForNode(Node node);

	List<PhoneDeviceEngineViewImpl> getPhoneComponentsForNode(Node node);

	NodeComponentView getNodeComponentById(Long nodeComponentId);

	void saveOrUpdate(NodeComponentView nodeComponent);

	void remove(NodeComponentView nodeComponent);

	/**
	 * Bulk removal by id, as opposed to remove, which takes the view object itself.
	 */
	void removeAll(Long[] nodeComponentIds);

	NodeComponentView mergeNodeComponent(NodeComponentView unmergedNodeComponent);

	int getSystemDeviceEngineCount();

	int getSystemActiveComponentCount(ComponentType[] types);

	int getSystemRunningComponentCount(ComponentType[] types);

	Timestamp getUTCDate();
}
