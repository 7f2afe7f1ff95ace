/*
 * TAP validator whose checkData routes to caseTapData, after first casting the switch to
 * DeviceEngineDataSwitch.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

final class TapDataValidation extends AbstractDEDataValidation {
    public void checkData(DataSwitch ds) {
        ((DeviceEngineDataSwitch) ds).caseTapData(this);
    }
}
