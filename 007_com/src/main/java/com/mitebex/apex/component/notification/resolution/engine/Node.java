package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.model.notifications.Notification;

import java.util.Set;

/**
 * A node of the notification tree that the resolution engine walks.
 */
public interface Node {

    /**
     * @return all descendants of this node (children, their children, ...), without the node
     *         itself
     */
    Set<Notification> getChildrenRecursive();
}
