/*
 * Names the bridge that can host a conference; only one bridge is defined.
 */
package com.mitebex.apex.model.messaging;

/**
 * Which bridge hosts a conference call. Stored by name.
 */
public enum ConferenceBridgeType {
    QUABELOR_BRIDGE;
}
