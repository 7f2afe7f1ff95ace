/*
 * Pairs a source address with its data string; both are set once in the constructor and never
 * reassigned afterwards.
 */
package com.mitebex.apex.component.device.engine.smpp;

class SmppExpiredInboundData {
  private String sourceAddress;
  private String data;

  SmppExpiredInboundData(String sourceAddress, String data) {
    this.data = data;
    this.sourceAddress = sourceAddress;
  }

  String getData() {
    return data;
  }

  String getSourceAddress() {
    return sourceAddress;
  }
}
