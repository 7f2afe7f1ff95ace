/*
 * Lists the two alphabets a device engine can choose from when it turns message text into hex
 * digits.
 */
package com.mitebex.apex.component.device.engine.misc;

/**
 * Character sets in which the device engines write text as hex: DEFAULT_CHAR_SET is one byte per
 * character (ISO 8859-1, the IRA alphabet of UCP), GSM_7BIT_DEFAULT the GSM 03.38 default alphabet
 * (one septet per byte, extension characters as escape 0x1B and code).
 */
public enum EngineAlphabetsCharSet {
    DEFAULT_CHAR_SET,
    GSM_7BIT_DEFAULT
}
