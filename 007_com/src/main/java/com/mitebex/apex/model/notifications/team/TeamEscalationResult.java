/*
 * Constants only; their ordinals follow declaration order, so inserting a value shifts later
 * ordinals.
 */
package com.mitebex.apex.model.notifications.team;

/**
 * Outcome of a request to escalate a team notification to the next member.
 */
public enum TeamEscalationResult {
    SUCCESS,
    NO_MORE_ESCALATIONS,
    NOT_TEAM_MEMBER,
    ALREADY_ESCALATED,
    UNKNOWN;
}
