/*
 * Holds one send count for a protocol and device type, and sorts arrays of such counts by
 * protocol, device name or count in either direction.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Arrays;
import java.util.Comparator;

public class SendCountByProtocol {

	public enum SortType {
		Protocol, Device, Counter;
	}

	public enum SortOrder {
		Ascending, Descending;
	}

	/**
	 * Descending multiplies the comparison result by -1; text fields compare ignoring case, so
	 * "sms" and "SMS" tie.
	 */
	private static class SortComparator implements Comparator<SendCountByProtocol> {

		private SortType sortType = SortType.Protocol;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {

			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		public int compare(SendCountByProtocol n1, SendCountByProtocol n2) {

			if (this.sortType == SortType.Protocol) {
				return n1.getProtocol().compareToIgnoreCase(n2.getProtocol()) * (this.sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if (this.sortType == SortType.Device) {
				return n1.getDevice().compareToIgnoreCase(n2.getDevice()) * (this.sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if (this.sortType == SortType.Counter) {
				return Integer.compare(n1.getCount(), n2.getCount()) * (this.sortOrder == SortOrder.Ascending ? 1 : -1);
			} else {

				return 0;
			}
		}
	}

	public SendCountByProtocol(String protocol, DeviceType device, Long count) {

		this.protocol = protocol;
		// Without a device type, the protocol name stands in as the device, so sorting by Device
		// still has a value for every row.
		this.device = device == null ? protocol : device.getName();
		// A null count becomes 0; Long.intValue keeps only the low 32 bits, so counts above
		// Integer.MAX_VALUE wrap.
		this.count = count == null ? 0 : count.intValue();
	}

	private String protocol;
	private String device;
	private int count;

	public String getProtocol() {
		return this.protocol;
	}

	public String getDevice() {
		return this.device;
	}

	public int getCount() {
		return this.count;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Protocol = ");
		sb.append(this.protocol);
		sb.append(", Device Type = ");
		sb.append(this.device);
		sb.append(", Count = ");
		sb.append(this.count);
		return sb.toString();
	}

	/**
	 * Sorts the given array in place and returns that same array; a null type or order falls back
	 * to Protocol and Ascending. Arrays.sort on objects is stable, so ties keep their input order.
	 */
	public static SendCountByProtocol[] sort(SendCountByProtocol[] items, SortType sortType, SortOrder sortOrder) {

		if (items == null) {
			return null;
		}

		Arrays.sort(items, new SortComparator(sortType == null ? SortType.Protocol : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder));
		return items;
	}
}
