/*
 * Scans incoming RTP datagrams for telephone events that carry the configured payload type, and
 * reports each finished event to the call. filtering parses a packet with extractDTMF and compares
 * it with the last parsed event, held in dtmfData, by event code and RTP timestamp. On the first
 * end-flagged packet of a matching event it calls triggerReceiveDtmfData. The triggered flag is
 * then copied onto each newer packet of the same event, so repeated end packets do not fire again.
 * An end packet fires only if an earlier packet of the same event is already stored.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;

import java.net.DatagramPacket;

public class DtmfFilter extends TelviRoObject {
    
    private SipCallImpl call;
    
    private DtmfData dtmfData;
    
    /**
     * Compared with the low 7 bits of the second RTP header byte.
     */
    private int dtmfPayloadType = 0;
    
    
    /**
     * Blocks construction without a call and a payload type.
     */
    private DtmfFilter() {
    };
    
    
    DtmfFilter(final SipCallImpl call, final int dtmfPayloadType) {
        this.call = call;
        this.dtmfPayloadType = dtmfPayloadType;
    }
    
    
    /**
     * Returns true for every packet that has the DTMF payload type, whether or not an event was
     * fired.
     */
    boolean filtering(final DatagramPacket packet) {
        boolean isRtpDTMF = false;
        
        final DtmfData anotherDtmfData = extractDTMF(packet);
        
        if (anotherDtmfData != null) {
            isRtpDTMF = true;
            if (isSameDtmfEvent(anotherDtmfData)) {
                
                if (anotherDtmfData.endEvent &&
                    !dtmfData.eventTriggered) {
                    
                    try {
                        call.triggerReceiveDtmfData(anotherDtmfData.eventId);
                    } catch (final TelviroMediaException e) {
                        // The failure is only logged; the flag below is still set, so the event is
                        // not retried.
                        logWarn(LogMessages.RTP_DTMF_FILTERING, new Object[] { e.getMessage() });
                    }
                    dtmfData.eventTriggered = true;
                }
                
                anotherDtmfData.eventTriggered = dtmfData.eventTriggered;
            }
            // The newest packet always replaces the stored one; for a new event the triggered flag
            // starts as false.
            dtmfData = anotherDtmfData;
        }
        return isRtpDTMF;
    }
    
    /**
     * Extracts the DTMF event from an RTP packet whose payload type is the
     * DTMF payload type: sequence number, timestamp and SSRC from the RTP
     * header, then the event code and end bit from the event payload.
     * 
     * @return the event data, or null if the packet carries no DTMF event
     */
    private DtmfData extractDTMF(final DatagramPacket packet) {
        DtmfData dtmf = null;
        
        final byte[] payload = packet.getData();
        // Drops the marker bit, so a header byte of 0xE5 gives payload type 101.
        final int rtpPayloadType = ((int) payload[1]) & 0x7f;
        // Needs the 12-byte fixed header plus the first two bytes of the event payload, which is
        // 14 bytes.
        if (rtpPayloadType == getDtmfPayloadType() &&
            payload.length > 13) {
            
            dtmf = new DtmfData();
            
            // Header fields are read big-endian from the fixed offsets 2, 4 and 8.
            final byte[] arraySeqNum = { payload[2], payload[3] };
            dtmf.seqNumber = byteArrayToInt(arraySeqNum, 0);
            
            final byte[] arrayTimestamp =
                { payload[4], payload[5], payload[6], payload[7] };
            dtmf.timestamp = byteArrayToInt(arrayTimestamp, 0);
            
            final byte[] arraySSI =
                { payload[8], payload[9], payload[10], payload[11] };
            dtmf.SSI = byteArrayToInt(arraySSI, 0);
            
            // First byte of the event payload: the event code
            final int eventId = payload[12];
            dtmf.eventId = eventId;
            
            // The top bit of the second event byte is the end flag of the telephone-event format
            // (RFC 4733).
            dtmf.endEvent = (payload[13] & 0x80) != 0;
        }
        
        return dtmf;
    }
    
    
    /**
     * Only the code and the timestamp are compared, not the sequence number or the SSRC; the
     * result is false when no event is stored yet.
     */
    private boolean isSameDtmfEvent(final DtmfData anotherDtmfData) {
        boolean result = false;
        
        if (dtmfData != null) {
            if (anotherDtmfData.eventId == dtmfData.eventId &&
                anotherDtmfData.timestamp == dtmfData.timestamp) {
                result = true;
            }
        }
        return result;
    }
    

    /**
     * Big-endian: the first byte is the most significant, so {0x01, 0x02} gives 258; the offset
     * shifts where reading starts, and callers pass 0.
     */
    private int byteArrayToInt(final byte[] b, final int offset) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            final int shift = (b.length - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    

    private int getDtmfPayloadType() {
        return dtmfPayloadType;
    }
    
    
    /**
     * Inner class whose fields are filled by extractDTMF; eventTriggered is set only by filtering.
     */
    private class DtmfData {
        int eventId;
        
        int seqNumber;
        
        int timestamp;
        
        int SSI;
        
        boolean endEvent;
        
        boolean eventTriggered;
    }

}
