/*
 * Besides the device list, it carries the page count, the total and the next page number, all as
 * ints. addDevices accepts any Collection, while setDevices takes a List.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Device;
import java.util.Collection;
import java.util.List;

/**
 * One page of devices found by {@link DeviceDAO#getPageOfDevices}.
 */
public interface DevicesPage {

    List<Device> getDevices();

    void setDevices(List<Device> devices);

    void addDevices(Collection<Device> devices);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getTotal();

    void setTotal(int total);

    int getNextPageNumber();

    void setNextPageNumber(int nextRecordNumber);
}
