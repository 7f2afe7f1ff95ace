/*
 * Sorts a list of devices into eight arrays, one per device kind, and bundles them into a
 * SoapFindDevice along with a status string and a GMT server time text. Each device's type is
 * compared with eight DeviceType constants. On a match, the device is cast to the matching model
 * class and then wrapped in the matching result class. Within each kind, the arrays keep the input
 * list's relative order.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FindDevicesReturn
{
    private String status ;
    String serverTimestamp;
    /**
     * Stays null when the constructor is given a null list; there is no empty fallback here like
     * the one in FindEventsReturn.
     */
    private SoapFindDevice devices  ;



    public FindDevicesReturn(
            Date            serverTimestamp,
            SoapReturnStatus statusCode,
            List<Device>      devices)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);
        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status = statusCode.toString();


        // With a non-null but empty list, the wrapper is still built, from eight empty arrays.
        if(devices != null)
        {
            // There is one buffer per kind, and each becomes an array only after the whole list is
            // read, so every array is sized exactly.
            Collection<SoapFindBlackBerryDevice> blackberryDevices = new ArrayList<SoapFindBlackBerryDevice>();
            Collection<SoapFindEmailDevice> emailDevices = new ArrayList<SoapFindEmailDevice>();
            Collection<SoapFindIMDevice> imDevices = new ArrayList<SoapFindIMDevice>();
            Collection<SoapFindNumericPagerDevice> numericDevices = new ArrayList<SoapFindNumericPagerDevice>();
            Collection<SoapFindTextPagerDevice> textPagerDevices = new ArrayList<SoapFindTextPagerDevice>();
            Collection<SoapFindTextPhoneDevice> textPhoneDevices = new ArrayList<SoapFindTextPhoneDevice>();
            Collection<SoapFindVoiceDevice> voiceDevices = new ArrayList<SoapFindVoiceDevice>();
            Collection<SoapFindGenDevice> genericDevices = new ArrayList<SoapFindGenDevice>();
            Iterator<Device> devicesIterator = devices.iterator();
            while(devicesIterator.hasNext())
            {

                Device device = devicesIterator.next();

                // have to distinguish them one of a set type at a time.
                if(device.getType().equals(DeviceType.BES))
                {
                    // The cast relies on the device's runtime class matching its reported type; a
                    // BES-typed device of any other class throws ClassCastException.
                    blackberryDevices.add(new SoapFindBlackBerryDevice((BESDevice)device));
                }
                if(device.getType().equals(DeviceType.EMAIL))
                {
                    emailDevices.add(new SoapFindEmailDevice((EmailDevice)device));
                }
                if(device.getType().equals(DeviceType.IM))
                {
                    imDevices.add(new SoapFindIMDevice((InstantMsgDevice)device));
                }

                if(device.getType().equals(DeviceType.NUMERIC_PAGER))
                {
                    numericDevices.add(new SoapFindNumericPagerDevice((NumericPagerDevice)device));
                }
                if(device.getType().equals(DeviceType.TEXT_PAGER))
                {
                    textPagerDevices.add(new SoapFindTextPagerDevice((TextPagerDevice)device));
                }
                if(device.getType().equals(DeviceType.TEXT_PHONE))
                {
                    textPhoneDevices.add(new SoapFindTextPhoneDevice((TextPhoneDevice)device));
                }
                if(device.getType().equals(DeviceType.VOICE))
                {
                    voiceDevices.add(new SoapFindVoiceDevice((VoiceDevice)device));
                }
                if(device.getType().equals(DeviceType.GENERIC))
                {
                    genericDevices.add(new SoapFindGenDevice((GenDevice)device));
                }
            }

            // The argument order fixes which array is which: BlackBerry, email, IM, numeric pager,
            // text pager, text phone, voice, generic. For example, a list of two email devices and
            // one voice device gives an email array of length 2, a voice array of length 1 and six
            // empty arrays.
            this.devices=new SoapFindDevice(blackberryDevices.toArray(new SoapFindBlackBerryDevice[0]),
                                      emailDevices.toArray(new SoapFindEmailDevice[0]),
                                      imDevices.toArray(new SoapFindIMDevice[0]),
                                      numericDevices.toArray(new SoapFindNumericPagerDevice[0]),
                                      textPagerDevices.toArray(new SoapFindTextPagerDevice[0]),
                                      textPhoneDevices.toArray(new SoapFindTextPhoneDevice[0]),
                                      voiceDevices.toArray(new SoapFindVoiceDevice[0]),
                                      genericDevices.toArray(new SoapFindGenDevice[0]));

        }
    }

    public SoapFindDevice getDevices()
    {
        return devices;
    }
    public void setDevices( SoapFindDevice devices )
    {
        this.devices = devices;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


} // EOF: FindDevicesReturn
