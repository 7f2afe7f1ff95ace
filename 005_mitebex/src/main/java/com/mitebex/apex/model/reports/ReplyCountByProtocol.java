/*
 * Pairs a reply protocol and device name with a reply count, and sorts arrays of these by
 * protocol, device or count in either direction. The count-only constructor records replies under
 * the fixed WebUI label for both protocol and device.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Arrays;
import java.util.Comparator;

public class ReplyCountByProtocol {
    private static final String PROTOCOL_WEBUI = "WebUI";
    private String protocol;
    private String device;
    private int count;

    public static enum SortType {
        Protocol,
        Device,
        Counter;
    }

    public static enum SortOrder {
        Ascending,
        Descending;
    }

    public ReplyCountByProtocol(String protocol, DeviceType device, Long count) {
        this.protocol = protocol;
        // Without a device type, the protocol string doubles as the device name, so sorting by
        // device still has text to compare.
        this.device = (device == null ? protocol : device.getName());
        // A null count becomes 0, and a long count is narrowed to int.
        this.count = count != null ? count.intValue() : 0;
    }

    public ReplyCountByProtocol(Long count) {
        this.protocol = PROTOCOL_WEBUI;
        this.device = PROTOCOL_WEBUI;
        this.count = count != null ? count.intValue() : 0;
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

    private static class SortComparator implements Comparator<ReplyCountByProtocol> {
        private SortType sortType = SortType.Protocol;
        private SortOrder sortOrder = SortOrder.Ascending;

        public SortComparator(SortType sortType, SortOrder sortOrder) {
            this.sortType = sortType;
            this.sortOrder = sortOrder;
        }

        public int compare(ReplyCountByProtocol n1, ReplyCountByProtocol n2) {
            // Unlike the sender comparator, there is no null check here, so protocol and device
            // must be non-null when sorting by them.
            if (sortType == SortType.Protocol) {
                return n1.getProtocol().compareToIgnoreCase(n2.getProtocol()) * (sortOrder == SortOrder.Ascending ? 1 : -1);
            } else if (sortType == SortType.Device) {
                return n1.getDevice().compareToIgnoreCase(n2.getDevice()) * (sortOrder == SortOrder.Ascending ? 1 : -1);
            } else if (sortType == SortType.Counter) {
                return Integer.compare(n1.getCount(), n2.getCount()) *
                        (sortOrder == SortOrder.Ascending ? 1 : -1);
            }

            return 0;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Protocol = ").append(protocol);
        sb.append(", Device Type = ").append(device);
        sb.append(", Count = ").append(count);
        return sb.toString();
    }

    public static ReplyCountByProtocol[] sort(ReplyCountByProtocol[] items, SortType sortType, SortOrder sortOrder) {
		if (items == null) {
            return null;
        }
		// Sorts in place and returns the same array; a null sort type or order falls back to
		// protocol ascending, and a null array returns null.
		Arrays.sort(items, new SortComparator(sortType == null ? SortType.Protocol : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder));

		return items;
	}
}
