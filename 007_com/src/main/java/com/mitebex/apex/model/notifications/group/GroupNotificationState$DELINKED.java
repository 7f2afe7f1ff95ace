/*
 * A state that overrides no event handler, so every event uses the GroupNotificationState
 * behaviour.
 */
package com.mitebex.apex.model.notifications.group;

// **********************************************
// DELINKED
// **********************************************
class GroupNotificationState$DELINKED extends GroupNotificationState {
    private GroupNotificationState$DELINKED() {
    }

    /**
     * The argument is ignored; this only delegates to the private constructor.
     */
    GroupNotificationState$DELINKED(GroupNotificationState$1 x0) {
        this();
    }
}
