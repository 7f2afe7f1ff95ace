/*
 * A node whose type is set to NOTIFICATION_SERVER on construction, so isNotificationServer holds
 * for it.
 */
package com.mitebex.apex.model.location;

public class NotificationServerNodeImpl extends NodeImpl {

/* Constructors
   ------------------------------------------------------------------------ */

    public NotificationServerNodeImpl() {
        super();
        setType(NodeType.NOTIFICATION_SERVER);
    }
}
