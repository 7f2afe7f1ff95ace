package com.quabelor.scheduler.shared.logging;

/**
 * Stand-in for the scheduling service's logged actions.
 */
public enum Action {
    SEEDING
}
