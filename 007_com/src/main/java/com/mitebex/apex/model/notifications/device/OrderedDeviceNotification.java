/*
 * Wraps a DeviceNotification with an optional time, a delay and a sequence number, and orders such
 * wrappers. Untimed ones come first, then timed ones by time, with the sequence number breaking
 * ties. isActive tells whether an entry is due at a given moment.
 */
package com.mitebex.apex.model.notifications.device;

import java.util.Date;

public class OrderedDeviceNotification implements Comparable {

	private Date time = null;
	private int delay;
	private int sequence;

	private DeviceNotification deviceNotification;

	public int getSequence() {
		return sequence;
	}

	public Date getTime() {
		return time;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * A null time means due at any moment; otherwise the entry is due when its time is at or
	 * before activeTime, and never when activeTime is null.
	 */
	public boolean isActive(Date activeTime) {
		if (time == null) {
			return true;
		} else {
			if (activeTime == null) {
				return false;
			} else {
				if (time.before(activeTime) || time.equals(activeTime)) {
					return true;
				} else {
					return false;
				}

			}
		}
	}

	/**
	 * Orders by time, notifications without a time first, then by sequence number.
	 */
	public int compareTo(Object o) {
		// Example: (no time, seq 2) sorts before (t, seq 1), and (t, seq 3) before (t, seq 5);
		// delay and the wrapped notification play no part.
		OrderedDeviceNotification other = (OrderedDeviceNotification) o;

		if (this.time == null && other.getTime() != null) {
			return -1;
		} else if (this.time != null && other.getTime() == null) {
			return 1;
		} else if (this.time == null && other.getTime() == null) {
			if (this.sequence == other.getSequence()) {
				return 0;
			} else if (this.sequence > other.getSequence()) {
				return 1;
			} else {
				return -1;
			}
		} else {
			if (!time.equals(other.getTime())) {
				return time.compareTo(other.getTime());
			}

			if (this.sequence == other.getSequence()) {
				return 0;
			} else if (this.sequence > other.getSequence()) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * True exactly when compareTo would return 0. The argument is cast without a type check, so it
	 * must be a non-null OrderedDeviceNotification.
	 */
	public boolean equals(Object o) {
		OrderedDeviceNotification other = (OrderedDeviceNotification) o;

		if ((this.time == null && other.getTime() == null) && this.sequence == other.getSequence()) {
			return true;
		}

		if (this.time != null && other.getTime() != null && this.time.equals(other.getTime()) && this.sequence == other.getSequence()) {
			return true;
		}

		return false;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public DeviceNotification getDeviceNotification() {
		return deviceNotification;
	}

	public void setDeviceNotification(DeviceNotification deviceNotification) {
		this.deviceNotification = deviceNotification;
	}

}
