package com.mitebex.apex.model.devices;

import com.mitebex.apex.model.Device;

import java.util.Comparator;

/**
 * device comparator based on sequence
 *
 */
public class DeviceSequenceComparator implements Comparator {
    /**
     * Compares two devices and returns an int determines the way they compare.
     *
     * @param o1 the first Object to be compared.
     * @param o2 the second Object to be compared.
     * @return -1 if the first argument is less than the second argument, zero
     *         if they are equal, and 1 if the first argument is greater than the
     *         second.
     */
    public int compare(Object o1, Object o2) {
        // A null on either side throws ClassCastException instead of being sorted. A non-Device
        // argument also fails at the cast.
        if (o1 == null || o2 == null) {
            throw new ClassCastException("Cannot compare to a NULL object");
        } else {
            // Sorts in ascending sequence order. Integer.compareTo is used rather than
            // subtraction, so extreme values cannot overflow.
            return new Integer(((Device) o1).getSequence()).compareTo(new Integer(
                    ((Device) o2).getSequence()));
        }
    }
}
