/*
 * Keeps a snapshot of a GSM modem's identity and status. refreshDeviceInfo queries the shared
 * GsmATGenCommands instance once per value through the given driver, using one timeout for every
 * query. The setters are protected, so callers outside the class and its subclasses only read the
 * values it stored.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.gsm.atcommand.GsmATGenCommands;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

public class GsmDeviceInfo extends TelviRoObject
{
    /**
     * Until the first successful refresh, the strings read as empty rather than null, and both
     * levels read as zero.
     */
    private String manufacturer = "";
    private String model = "";
    private String serialNo = "";
    private String imsi = "";
    private String swVersion = "";
    private int batteryLevel = 0;
    private int signalLevel = 0;


    /**
     * The seven queries run in order. If one throws, the fields set before it keep their new
     * values and the rest keep their old ones, leaving a partly updated snapshot. For example, a
     * failure on the IMSI query leaves a fresh manufacturer, model and serial number beside a
     * stale IMSI, software version and levels.
     */
    public void refreshDeviceInfo(GsmSerialPortDriver driver, int timeout)
    throws IOException, UnsupportedCommOperationException
    {
        this.setManufacturer(GsmATGenCommands.getInstance().getManufacturer(driver, timeout));
        this.setModel(GsmATGenCommands.getInstance().getModel(driver, timeout));
        this.setSerialNo(GsmATGenCommands.getInstance().getSerialNo(driver, timeout));
        this.setImsi(GsmATGenCommands.getInstance().getImsi(driver, timeout));
        this.setSwVersion(GsmATGenCommands.getInstance().getSwVersion(driver, timeout));
        this.setBatteryLevel(GsmATGenCommands.getInstance().getBatteryLevel(driver, timeout));
        this.setSignalLevel(GsmATGenCommands.getInstance().getSignalLevel(driver, timeout));
    }

    /******** ACCESSORS **********/
    public String getManufacturer()
    {
        return manufacturer;
    }
    protected void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getModel()
    {
        return model;
    }
    protected void setModel(String model)
    {
        this.model = model;
    }

    public String getSerialNo()
    {
        return serialNo;
    }
    protected void setSerialNo(String serialNo)
    {
        this.serialNo = serialNo;
    }

    public String getImsi()
    {
        return imsi;
    }
    protected void setImsi(String imsi)
    {
        this.imsi = imsi;
    }

    public String getSwVersion()
    {
        return swVersion;
    }
    protected void setSwVersion(String swVersion)
    {
        this.swVersion = swVersion;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }
    protected void setBatteryLevel(int batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }

    public int getSignalLevel()
    {
        return signalLevel;
    }
    protected void setSignalLevel(int signalLevel)
    {
        this.signalLevel = signalLevel;
    }

}
