package com.mitebex.apex.component.device.engine.phone.sip.codec;

/**
 * Receives the data a codec has just converted (see SipCodec.setDataHandler).
 */
public interface DataHandler {

	/**
	 * @param data the converted data
	 * @param offset where it starts in data
	 * @param length its length in bytes
	 */
	public void onDataProcessed(byte[] data, int offset, int length);
}
