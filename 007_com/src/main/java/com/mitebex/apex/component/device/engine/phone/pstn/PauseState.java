/*
 * Pause stages of a phone line; reordering them changes the stored ordinals.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

/**
 * Pause state of a phone line; LineWrapper keeps the ordinal in an AtomicInteger.
 */
enum PauseState {
    NOT_PAUSED,
    PAUSE_PENDING,
    PAUSED
}
