/*
 * Lookup keys for the SIP registration, inbound participant and call rejection objects.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

/**
 * Keys of the objects a SIP resource and an inbound call environment hold.
 */
public enum SipResourceKey {
    SIP_REG_AGENT,
    SIP_REGISTRATION_SERVICE,
    SIP_INBOUND_PARTICIPIANT,
    SIP_REJECT_CALL
}
