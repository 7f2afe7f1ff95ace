/*
 * Jabber validator whose checkData routes to caseJabberData, after first casting the switch to
 * DeviceEngineDataSwitch.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

public class JabberDataValidation extends AbstractDEDataValidation {
    public void checkData(DataSwitch ds) {
        ((DeviceEngineDataSwitch) ds).caseJabberData(this);
    }
}
