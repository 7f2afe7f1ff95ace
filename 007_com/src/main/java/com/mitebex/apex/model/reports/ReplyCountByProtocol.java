/*
 * Holds one reply count for a protocol and device, formats it as labelled text, and sorts arrays
 * of such rows by protocol, device or count with a nested comparator. Rows come either from a
 * protocol, an optional device type and an optional count, or from a count alone for a fixed
 * protocol constant.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Arrays;
import java.util.Comparator;

public class ReplyCountByProtocol {
	private String protocol;
	private String device;
	private int		count;

	private static final String[] strings = { decode(""), decode(""), decode("") };

	public ReplyCountByProtocol(String protocol, DeviceType deviceType, Long count) {
		this.protocol		= protocol;
		// With no device type, the device column repeats the protocol name.
		this.device			= (deviceType == null) ? protocol : deviceType.getName();
		// A null count becomes 0, and intValue keeps only the low 32 bits of larger values.
		this.count			= (count == null) ? 0 : count.intValue();
	}

	public ReplyCountByProtocol(Long count) {
		// The chained assignment gives protocol and device the same constant.
		this.protocol		=
		this.device			= PROTOCOL_WEBUI;
		this.count			= (count == null) ? 0 : count.intValue();
	}

	public String getProtocol() {
		return protocol;
	}

	public String getDevice() {
		return device;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		// A label from strings comes before each field, taken in index order 1, 0, 2.
		return new StringBuilder()
				.append(strings[1]).append(protocol)
				.append(strings[0]).append(device)
				.append(strings[2]).append(count)
				.toString();
	}


	public static ReplyCountByProtocol[] sort(ReplyCountByProtocol[] data, SortType type, SortOrder order) {
		if (data == null) {
			return null;
		}

		// Sorts the given array in place and returns that same array. A null type or order falls
		// back to protocol ascending.
		Arrays.sort(data, new SortComparator((type == null) ? SortType.Protocol : type, (order == null) ? SortOrder.Ascending : order));

		return data;
	}

	// Reverses the XOR obfuscation applied to the embedded string literals.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
		// uses the third key.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 59;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static class SortComparator implements Comparator<ReplyCountByProtocol> {
		private SortType sortType		= SortType.Protocol;
		private SortOrder sortOrder	= SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder)  {
			this.sortType		= sortType;
			this.sortOrder	= sortOrder;
		}

		@Override
		public int compare(ReplyCountByProtocol row1, ReplyCountByProtocol row2) {
			if (sortType == SortType.Protocol) { // sort by protocol ...
				// Multiplying by -1 reverses the result for descending order.
				return row1.getProtocol().compareToIgnoreCase(row2.getProtocol()) * ((this.sortOrder == SortOrder.Ascending) ? 1 : -1);
			} else if (sortType == SortType.Device) {
				return row1.getDevice().compareToIgnoreCase(row2.getDevice()) * ((this.sortOrder == SortOrder.Ascending) ? 1 : -1);
			} else if (sortType == SortType.Counter) {
				return Integer.compare(row1.getCount(), row2.getCount()) * ((this.sortOrder == SortOrder.Ascending) ? 1 : -1);
			} else {
				// Other sort types compare as equal, so the stable object sort keeps their input
				// order.
				return 0;
			}
		}
	}
	/**
	 * Only a constructor reads this field, and constructors run after static initialisation has
	 * finished.
	 */
	private static final String PROTOCOL_WEBUI = decode("");

}
