/*
 * SNPP validator whose checkData routes to caseSnppData, after first casting the switch to
 * DeviceEngineDataSwitch.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

final class SnppDataValidation extends AbstractDEDataValidation {
    public void checkData(DataSwitch ds) {
        ((DeviceEngineDataSwitch) ds).caseSnppData(this);
    }
}
