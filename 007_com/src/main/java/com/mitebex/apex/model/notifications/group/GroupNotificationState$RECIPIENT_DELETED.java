/*
 * A state that overrides no event handler, so every event uses the GroupNotificationState
 * defaults.
 */
package com.mitebex.apex.model.notifications.group;

// **********************************************
// RECIPIENT_DELETED
// **********************************************
class GroupNotificationState$RECIPIENT_DELETED extends GroupNotificationState {
    private GroupNotificationState$RECIPIENT_DELETED() {
    }

    /**
     * The argument is ignored; this only delegates to the private constructor.
     */
    GroupNotificationState$RECIPIENT_DELETED(GroupNotificationState$1 x0) {
        this();
    }
}
