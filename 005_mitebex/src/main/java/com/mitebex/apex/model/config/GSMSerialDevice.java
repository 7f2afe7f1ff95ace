/*
 * Holds the GSM-specific serial settings (SIM PIN, baud rate, data bits, stop bits, parity, flow
 * control, mode and polling interval) on top of the inherited SerialDevice data.
 * ConfigurationParameter.getGSMSerialDevice builds instances from a stored string value through
 * the String constructor. Three setters validate their input and throw
 * TelviRoInvalidArgumentException on bad values; the others store whatever they are given.
 * registerMyEquates exposes all eight GSM fields.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.List;

/**
 * A value object that represents the GSMSerialDevice Configuration Parameters. This class is used to decompose the
 * different components of the GSMSerialDevice ConfigurationParameter. This is a GSM extension of SerialDevice.
 * <p>
 * Key Enumeration: GSM_SERIAL_DEVICE_XML_DESCRIPTION
 * 
 */
public class GSMSerialDevice extends SerialDevice implements Serializable {
    private static final long serialVersionUID = -5505681961231359147L;
    
    private String simPin;
    private Integer baudRate;
    private Integer dataBits;
    private Integer stopBits;
    private Integer parity;
    private Integer flowControl;
    private Integer mode;
    private Integer pollingInterval;
    
    public GSMSerialDevice() {
    }
    
    /**
     * Only hands the string to the SerialDevice constructor; none of the GSM fields are assigned
     * in this body.
     */
    public GSMSerialDevice(String xml) {
        super(xml);
    }
    
    public Integer getBaudRate() {
        return baudRate;
    }
    
    public void setBaudRate(Integer baudRate) {
        // Null is accepted and clears the rate; any non-null value below 300 throws, so 299 fails
        // while 300 or 9600 pass, and a rejected value leaves the old rate in place.
        if ((baudRate != null) && (baudRate < 300)) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_BAUD));
        }
        this.baudRate = baudRate;
    }
    
    public Integer getDataBits() {
        return dataBits;
    }
    
    public void setDataBits(Integer dataBits) {
        this.dataBits = dataBits;
    }
    
    public Integer getFlowControl() {
        return flowControl;
    }
    
    public void setFlowControl(Integer flowControl) {
        this.flowControl = flowControl;
    }
    
    public Integer getMode() {
        return mode;
    }
    
    public void setMode(Integer mode) {
        this.mode = mode;
    }
    
    public Integer getParity() {
        return parity;
    }
    
    public void setParity(Integer parity) {
        this.parity = parity;
    }

    public Integer getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(Integer pollingInterval) {
        // Null clears the interval; values below 10 throw, so 9 fails and 10 is kept.
        if ((pollingInterval != null) && (pollingInterval < 10)) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_INTERVAL));
        }
        this.pollingInterval = pollingInterval;
    }

    public String getSimPin() {
        return simPin;
    }

    public void setSimPin(String simPin) {
        // Null or any PIN of up to 25 characters, including an empty one, is stored; a
        // 26-character PIN throws.
        if (simPin != null && simPin.length() > 25) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_SIM));
        }
        this.simPin = simPin;
    }

    public Integer getStopBits() {
        return stopBits;
    }

    public void setStopBits(Integer stopBits) {
        this.stopBits = stopBits;
    }
    
    @Override
    public List<Object> registerMyEquates() {
        // All eight GSM fields are passed, in this fixed order.
        return createEquatesList(getBaudRate(), getDataBits(), getFlowControl(), 
                getMode(), getParity(), getPollingInterval(), getSimPin(), getStopBits());
    }
  
}
