package com.quabelor.reb.client.system;

// SKELETON
public enum SystemMessageType {
    DEVICE_VALIDATION, TEMP_REPLACEMENT, TEMP_REPLACEMENT_SUP, TEMP_REPLACE_V2, TEMP_REPLACE_SUP_V2, TEMP_REPLACE_V3;
}
