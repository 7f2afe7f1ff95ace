/*
 * Names under which a PSTN resource keeps its line wrapper and its settings.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

/**
 * Keys (by toString()) of the settings a PSTN resource holds.
 */
public enum PstnResourceKey {
    PHONE_LINE_WRAPPER_OBJ,
    PHONE_LINE_WRAPPER_ID,
    PHONE_LINE_SETTING
}
