/*
 * WCTP validator whose checkData routes to caseWctpData, after first casting the switch to
 * DeviceEngineDataSwitch.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

final class WctpDataValidation extends AbstractDEDataValidation {
    public void checkData(DataSwitch ds) {
        ((DeviceEngineDataSwitch) ds).caseWctpData(this);
    }
}
