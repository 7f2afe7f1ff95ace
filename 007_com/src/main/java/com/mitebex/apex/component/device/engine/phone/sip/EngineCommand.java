/*
 * The three requests the SIP agent's worker thread acts upon.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

/**
 * Commands queued to the worker thread of the SIP configuration agent.
 */
enum EngineCommand {
    START,
    STOP,
    UPDATE
}
