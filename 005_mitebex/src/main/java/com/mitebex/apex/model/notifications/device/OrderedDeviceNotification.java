/*
 * Wraps a device notification with a sequence number, a delay and an optional activation time so
 * that a group of notifications can be sorted and released in order. Sorting puts entries without
 * a time first, then orders by ascending time, and breaks ties on sequence. equals agrees with
 * those same keys, while delay and the wrapped notification take no part in either. isActive lets
 * a caller check whether an entry is due at a given moment.
 */
package com.mitebex.apex.model.notifications.device;

public class OrderedDeviceNotification implements Comparable {

    private int sequence;
    private int delay;
    private java.util.Date time = null;
    private DeviceNotification deviceNotification;


    public int getSequence() {
        return sequence;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setSequence(int i) {
        sequence = i;
    }

    public void setTime(java.util.Date d) {
        time = d;
    }

    /**
     * A null time means the entry is due at once. Otherwise it is due when its time is at or
     * before now: time 10:00 with now 10:00 gives true, with now 09:59 gives false, and a null now
     * gives false.
     */
    public boolean isActive(java.util.Date now) {
        if (time == null) {
            return true;
        } else if (now == null) {
            return false;
        } else if (time.before(now) || time.equals(now)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An entry with no time and sequence 2 sorts before one at 10:00 with sequence 1, and at 10:00
     * sequence 1 sorts before sequence 3; equal time (or both null) with equal sequence returns 0.
     */
    public int compareTo(Object o) {
        OrderedDeviceNotification odn = (OrderedDeviceNotification) o;
        if (this.time == null && odn.getTime() != null)
            return -1;
        else if (this.time != null && odn.getTime() == null)
            return 1;
        else if (this.time == null && odn.getTime() == null) { // both null
            if (this.sequence == odn.getSequence())
                return 0;
            else if (this.sequence > odn.getSequence())
                return 1;
            else
                return -1;
        } else if (this.time.equals(odn.getTime())) {
            if (this.sequence == odn.getSequence())
                return 0;
            else if (this.sequence > odn.getSequence())
                return 1;
            else
                return -1;
        } else
            return this.time.compareTo(odn.getTime());
    }

    /**
     * True only when both times are null or both are equal and the sequences also match, which
     * mirrors the cases where compareTo returns 0.
     */
    public boolean equals(Object obj) {
        OrderedDeviceNotification odn = (OrderedDeviceNotification) obj;
        if (this.time == null && odn.getTime() == null &&
            sequence == odn.getSequence())
            return true;
        else if (this.time != null && odn.getTime() != null &&
                 this.time.equals(odn.getTime()) &&
                 sequence == odn.getSequence())
            return true;
        else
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
