/*
 * Represents one node as a map from the key constants to values, and sorts arrays of nodes in
 * place by those keys. LastHeartbeat values are compared as Timestamps and all other keys as
 * strings ignoring case, with the first differing key deciding. A node also carries its
 * components: processComponentModel turns each component model into a ComponentStatus, marking
 * every status Unknown when the heartbeat is not ok, and keeps them sorted.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.NodeComponentModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

/**
 * This class represents node status.
 */
public class NodeStatus extends HashMap<String, Object> {

    public static final String NODE_NAME = "NodeName";
    public static final String NODE_TYPE = "NodeType";
    public static final String NODE_PROTOCOL = "Protocol";
    public static final String NODE_HOST = "Host";
    public static final String NODE_IP = "IP";
    public static final String NODE_PORT = "Port";
    public static final String NODE_STATUS = "Status";
    public static final String NODE_VERSION = "Version";
    public static final String NODE_LAST_HEARTBEAT = "LastHeartbeat";

    public static final String NODE_STATUS_WARNING = "Warning";
    public static final String NODE_STATUS_UNREACHABLE = "Unreachable";
    public static final String NODE_STATUS_UNKNOWN = "Unknown";

    private static final long serialVersionUID = 3391801255853161137L;

    private static class SortComparator implements Comparator<NodeStatus> {

        private String[] sortOrder = defaultSortOrder;

        public SortComparator(String[] sortOrder) {
            this.sortOrder = sortOrder;
        }

        /**
         * Casts by key: LastHeartbeat must hold a Timestamp and every other key in the order a
         * String, or the cast fails. A missing value makes the compare throw NullPointerException,
         * and with an empty order all nodes compare equal.
         */
        public int compare(NodeStatus n1, NodeStatus n2) {
            int finalResult = 0;

            for (int i = 0; i < sortOrder.length; i++) {
                String sortOrderItem = sortOrder[i];
                Object n1Item = n1.get(sortOrderItem);
                Object n2Item = n2.get(sortOrderItem);

                if (sortOrderItem.equals(NODE_LAST_HEARTBEAT)) {
                    if ((finalResult = ((Timestamp) n1Item).compareTo((Timestamp) n2Item)) != 0) {
                        return finalResult;
                    }
                } else {
                    if ((finalResult = ((String) n1Item).compareToIgnoreCase((String) n2Item)) != 0) {
                        return finalResult;
                    }
                }
            }
            return finalResult;
        }
    }

    private static String[] defaultSortOrder = { NODE_TYPE, NODE_NAME };

    /**
     * Sorts an array of node items. If sort order is not specified, the default order is <node
     * type, node name>.
     *
     * @param items the array of node items to be sorted
     * @param sortOrder the sort order
     * @return the sorted array
     */
    public static NodeStatus[] sort(NodeStatus[] items, String[] sortOrder) {
        if (items == null) {
            return null;
        }
        Arrays.sort(items, new SortComparator((sortOrder == null) ? defaultSortOrder : sortOrder));
        return items;
    }

    /**
     * Null until processComponentModel first runs; each later call replaces the whole array.
     */
    private ComponentStatus[] componentStatus;

    /**
     * The sort order is handed to ComponentStatus.sort, so it names ComponentStatus keys, and null
     * falls back to name then type. The components set must not be null, and an empty set gives an
     * empty array.
     */
    public void processComponentModel(Set<NodeComponentModel> components, String[] sortOrder,
            boolean heartbeatOk) {
        ArrayList<ComponentStatus> results = new ArrayList<ComponentStatus>();
        for (NodeComponentModel component : components) {
            ComponentStatus item = new ComponentStatus();
            // Type and name are always filled, so the default component sort can read both of
            // them.
            item.put(ComponentStatus.COMPONENT_TYPE, component.getType().getFormattedName());
            item.put(ComponentStatus.COMPONENT_NAME, component.getName());
            // Report the status as unknown if the heartbeat has expired
            if (heartbeatOk) {
                String status = component.getActivityStatus().getFormattedName();
                item.put(ComponentStatus.COMPONENT_STAUTS, status);
            } else {
                item.put(ComponentStatus.COMPONENT_STAUTS, NODE_STATUS_UNKNOWN);
            }

            results.add(item);
        }
        componentStatus = ComponentStatus.sort(results.toArray(new ComponentStatus[0]), sortOrder);
    }

    public ComponentStatus[] getComponentStatusArray() {
        return componentStatus;
    }

}
