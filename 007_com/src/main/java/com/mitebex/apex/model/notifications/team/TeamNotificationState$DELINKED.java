package com.mitebex.apex.model.notifications.team;

/**
 * Handlers not overridden in the base class only log a warning. processRequeue records an audit
 * event instead.
 */
class TeamNotificationState$DELINKED extends TeamNotificationState {

    // No overrides for the de-linked state; events fall back to the default handling.
}
