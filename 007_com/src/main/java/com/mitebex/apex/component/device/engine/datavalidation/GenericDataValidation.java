/*
 * Generic validator whose checkData routes to caseGenericData, after first casting the switch to
 * DeviceEngineDataSwitch.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

public class GenericDataValidation extends AbstractDEDataValidation {
    public void checkData(DataSwitch ds) {
        ((DeviceEngineDataSwitch) ds).caseGenericData(this);
    }
}
