/*
 * Holds buffered string parts, their identifiers and a source address under one key, stamped when
 * created.
 */
package com.mitebex.apex.component.device.engine.smpp;

import java.util.Date;

class BufferData {
    final SmppInboundMessageAssembler assembler;
    BufferData(SmppInboundMessageAssembler assembler) {
        this.assembler = assembler;
        // Creation time in epoch milliseconds; only set here.
        this.timestamp = new Date().getTime();
    }
    int key;
    long timestamp;
    String[] data;
    String[] msgIdentifies;
    String sourceAddress;
}
