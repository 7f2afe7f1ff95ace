/*
 * Only names the kinds of panel; the constants carry no data. Their declaration order fixes
 * ordinal() and compareTo, so inserting or reordering constants changes those values.
 */
package com.quabelor.reb.client.system;

/**
 * The kinds of system message panel: device validation, the temporary replacement messages (in
 * their successive versions, to the replacement, the supervisor, the absent person and for gaps)
 * and general system messages.
 */
public enum SystemMessageType
{
    DEVICE_VALIDATION,
    TEMP_REPLACEMENT,
    TEMP_REPLACEMENT_SUP,
    TEMP_REPLACE_V2,
    TEMP_REPLACE_SUP_V2,
    TEMP_REPLACE_V3,
    TEMP_REPLACE_SUP_V3,
    TEMP_REPLACE_ABS_V3,
    TEMP_REPLACE_GAP_V3,
    SYSTEM_MESSAGE
}
