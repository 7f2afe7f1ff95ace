package com.mitebex.apex.model.notifications.team;

class TeamNotificationState$RECIPIENT_DELETED extends TeamNotificationState {

    // No overrides for a deleted recipient; events fall back to the default handling.
}
