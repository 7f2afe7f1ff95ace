/*
 * Reassembles concatenated SMPP messages whose payload starts with a five-byte header: 0x00, 0x03,
 * a reference number, the total number of parts and the part number. The string and byte-array
 * entry points strip that header and pass the fields to the synchronized core. The core files each
 * part into a buffer keyed by reference number and returns the joined text once every slot is
 * filled, or null while parts are still missing. processOldMessages, which shares the same map
 * under the same lock, flushes buffers older than the timeout.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object that assemble the inbound data.
 */
public class SmppInboundMessageAssembler extends TelviRoObject{

	/**
	 * 60 * 1000 * 5 gives 300000 milliseconds.
	 */
	private static int DEFAULT_TIMEOUT = (60 * 1000) * 5;//5 minutes

	private int timeout = DEFAULT_TIMEOUT;
	private Map<Integer, BufferData> assembleBuffer = new HashMap<>();

	// [00][03][xx][TN][NO]
	String assembleData(String data, String ip, String port) {
		String result = data;
		// The header is checked on the platform-default encoding of the string; input without the
		// header is returned unchanged.
		byte[] bytes = data.getBytes();
		if (bytes.length > 5 && bytes[0] == 0x0 && bytes[1] == 0x03) {
			// Java bytes are signed, so a header value above 127 becomes negative, and a negative
			// total or part number fails the core's range check.
			int refNum = bytes[2];
			int totalNum = bytes[3];
			int partNo = bytes[4];
			byte[] temp = new byte[bytes.length - 5];
			System.arraycopy(bytes, 5, temp, 0, bytes.length - 5);
			String tempData = new String(temp);
			result = assembleData(refNum, partNo, totalNum, tempData, ip, port);
		}
		return result;
	}

	// [00][03][xx][TN][NO]
	String assembleData(byte[] bytes, String charset, String ip, String port) throws UnsupportedEncodingException {
		String result = null;
		if (bytes.length > 5 && bytes[0] == 0x0 && bytes[1] == 0x03) {
			int refNum = bytes[2];
			int totalNum = bytes[3];
			int partNo = bytes[4];
			byte[] temp = new byte[bytes.length - 5];
			System.arraycopy(bytes, 5, temp, 0, bytes.length - 5);
			String tempData = new String(temp, charset);
			result = assembleData(refNum, partNo, totalNum, tempData, ip, port);
		} else {
			// Without the header, the whole array is decoded as one complete message.
			result = new String(bytes, charset);
		}
		return result;
	}

	synchronized String assembleData(int refNum, int partNo, int totalNum, String data, String ip, String port) {
		String result = data;
		// For example, part 4 of 3 or part 0 is rejected, and the data is returned as is so that
		// the caller treats it as a whole message.
		if (totalNum <= 0 || partNo > totalNum || partNo <= 0) {
			logError(LogMessages.SMPP_INVALID_ASSEMBLE_DATA, refNum, partNo, totalNum, ip);
			return result;
		}
		logDebug(LogMessages.SMPP_RECEIVE_PART, partNo, totalNum);
		BufferData bData = getAssembleBuffer().get(refNum);
		if (bData == null) {
			bData = new BufferData();
			bData.id = refNum;
			// The slot count is fixed by the total carried by whichever part arrives first; later
			// parts are checked only against this length.
			bData.parts = new String[totalNum];
			bData.parts[partNo - 1] = data;

			bData.sources = new String[totalNum];
			bData.sources[partNo - 1] = ip;
			bData.address = port;

			getAssembleBuffer().put(refNum, bData);
		} else {
			if (partNo > bData.parts.length) {
				logError(LogMessages.SMPP_INVALID_ASSEMBLE_DATA, refNum, partNo, totalNum, ip);
				return result;
			}
			bData.parts[partNo - 1] = data;
			bData.sources[partNo - 1] = ip;
			// A later part with an empty port keeps the address stored earlier.
			if (!StringUtility.isEmptyString(port)) {
				bData.address = port;
			}
		}
		result = assembleData(refNum, bData);
		return result;
	}

	private String assembleData(int refNum, BufferData bData) {
		boolean isOK = true;
		StringBuffer buff = new StringBuffer();
		// The first empty slot stops the join, so null is returned and the buffer stays in the
		// map.
		for (String part : bData.parts) {
			if (part == null) {
				isOK = false;
				break;
			}
			buff.append(part);
		}
		if (isOK) {
			// Removing the entry lets the same reference number start a new message.
			getAssembleBuffer().remove(refNum);
			String data = buff.toString();
			logDebug(LogMessages.SMPP_RECEIVE_ALL_PART, data);
			return data;
		}
		return null;
	}

	synchronized List<SmppExpiredInboundData> processOldMessages() {
		List<SmppExpiredInboundData> result = new ArrayList<>();
		List<Integer> cleanList = new ArrayList<>();
		long now = new java.util.Date().getTime();
		StringBuffer buff = new StringBuffer();
		for (BufferData bData : getAssembleBuffer().values()) {
			buff.setLength(0);
			// The timestamp is set when the buffer is created, so age counts from the first part
			// received, not the latest.
			if (now - bData.timestamp > getTimeout()) {
				cleanList.add(bData.id);
				// Without part 1 nothing is returned; only the source addresses are logged.
				if (bData.parts[0] == null) {
					for (String ip : bData.sources) {
						if (ip != null) {
							logError(LogMessages.SMPP_LOST_FRIST_PART, ip);
						}
					}
				} else {//lost some of the part, is ok
					boolean isLost = false;
					// The join stops at the first gap, so if parts 1, 2 and 4 of 4 arrived, only
					// parts 1 and 2 are returned.
					for (String part : bData.parts) {
						if (part == null) {
							isLost = true;
							break;
						}
						buff.append(part);
					}
					String data = buff.toString();
					if (isLost) {
                        logWarn(LogMessages.SMPP_LOST_SOME_PARTS, data);
					} else {
						logDebug(LogMessages.SMPP_RECEIVE_ALL_PART, data);
					}
					result.add(new SmppExpiredInboundData(bData.address, data));
				}
			}
		}
		// Entries are removed after the loop because removing them while iterating the values view
		// would throw ConcurrentModificationException.
		for (Integer id : cleanList) {
			getAssembleBuffer().remove(id);
		}
		return result;
	}

	boolean hasUDH(byte[] bytes){
		boolean hasUDH = false;
		// This checks only the leading zero and the part range, not the 0x03 second byte that
		// assembleData requires.
		if (bytes.length > 5 && bytes[0] == 0x0) {
			byte total = bytes[3];
			byte index = bytes[4];
			if(index <= total && index > 0){
				hasUDH = true;
			}
		}
		return hasUDH;
	}
	
	private int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private Map<Integer, BufferData> getAssembleBuffer() {
		return assembleBuffer;
	}

	// parts of one concatenated message collected so far
	private class BufferData {
		private int id;
		private String[] parts;
		/**
		 * Holds the sender IP of each part, indexed by slot.
		 */
		private String[] sources;
		private String address;
		private long timestamp = new Date().getTime();
	}

}
