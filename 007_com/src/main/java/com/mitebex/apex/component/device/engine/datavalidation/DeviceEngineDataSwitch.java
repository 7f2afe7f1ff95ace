/*
 * Callback set with one method per validator subclass. Each subclass's checkData calls only its
 * own method and passes itself with its concrete type, so an implementation holds one protocol's
 * checks per method without instanceof tests. Adding a validator requires a new method here and a
 * body in every anonymous implementation.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

interface DeviceEngineDataSwitch extends DataSwitch {
    void caseWctpData(WctpDataValidation dataValidatable);
    
    void caseTapData(TapDataValidation dataValidatable);
    
    void caseSnppData(SnppDataValidation dataValidatable);
    
    void caseSmppData(SmppDataValidation dataValidatable);
    
    void caseMapiData(MapiDataValidation dataValidatable);
    
    void caseJabberData(JabberDataValidation dataValidatable);
    
    void caseGsmData(GsmDataValidation dataValidatable);
    
    void caseGenericData(GenericDataValidation dataValidatable);
    
    void caseEmailData(EmailDataValidation dataValidatable);
    
    void caseSucpData(SucpDataValidation dataValidatable);
    
    void casePucpData(PucpDataValidation dataValidatable);
}
