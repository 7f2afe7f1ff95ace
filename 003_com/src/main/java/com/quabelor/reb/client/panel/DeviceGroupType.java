/*
 * Lists the device groups a panel's device filter can show, one constant for each supported device
 * type.
 */
package com.quabelor.reb.client.panel;

/**
 * The device groups a panel's device filter offers; named like the device types the filter
 * supports, whose group names they are created from.
 */
public enum DeviceGroupType
{
    EMAIL,
    TEXT_PHONE,
    VOICE,
    FAX,
    APPLE_PUSH
}
