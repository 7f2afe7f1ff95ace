/*
 * Builds the reply to a device search. The constructor formats the server time as a GMT string and
 * keeps the status as text. It then sorts model devices by the type each reports into eight
 * per-type wrapper arrays, bundled into one SoapFindDevice. A device is cast to the model class
 * that matches its reported type, so a device whose type and class disagree fails with a
 * ClassCastException. Getters and setters expose the three result properties.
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
import java.util.List;
import java.util.TimeZone;

public class FindDevicesReturn {

    private String status;
    String serverTimestamp;
    private SoapFindDevice devices;

    /**
     * status and serverTimestamp must be non-null since both are dereferenced immediately; a null
     * devices list leaves the devices property null instead of a bundle of empty arrays.
     */
    public FindDevicesReturn(Date serverTimestamp, SoapReturnStatus status, List<Device> devices) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = formatter.format(serverTimestamp);
        this.status = status.toString();

        if(devices != null) {
            Collection<SoapFindBlackBerryDevice> blackberryDevices = new ArrayList<SoapFindBlackBerryDevice>();
            Collection<SoapFindEmailDevice> emailDevices = new ArrayList<SoapFindEmailDevice>();
            Collection<SoapFindIMDevice> imDevices = new ArrayList<SoapFindIMDevice>();
            Collection<SoapFindNumericPagerDevice> numericDevices = new ArrayList<SoapFindNumericPagerDevice>();
            Collection<SoapFindTextPagerDevice> textPagerDevices = new ArrayList<SoapFindTextPagerDevice>();
            Collection<SoapFindTextPhoneDevice> textPhoneDevices = new ArrayList<SoapFindTextPhoneDevice>();
            Collection<SoapFindVoiceDevice> voiceDevices = new ArrayList<SoapFindVoiceDevice>();
            Collection<SoapFindGenDevice> genericDevices = new ArrayList<SoapFindGenDevice>();

            // The type checks are independent ifs rather than a chain, and a device whose type
            // matches none of the eight constants is left out of the result. For example, two
            // EMAIL devices and one VOICE device give an email array of length 2, a voice array of
            // length 1 and six empty arrays.
            for (Device device: devices) {
                if (device.getType().equals(DeviceType.BES)) {
                    blackberryDevices.add(new SoapFindBlackBerryDevice((BESDevice)device));
                }
                if (device.getType().equals(DeviceType.EMAIL)) {
                    emailDevices.add(new SoapFindEmailDevice((EmailDevice)device));
                }
                if (device.getType().equals(DeviceType.IM)) {
                    imDevices.add(new SoapFindIMDevice((InstantMsgDevice)device));
                }
                if (device.getType().equals(DeviceType.NUMERIC_PAGER)) {
                    numericDevices.add(new SoapFindNumericPagerDevice((NumericPagerDevice)device));
                }
                if (device.getType().equals(DeviceType.TEXT_PAGER)) {
                    textPagerDevices.add(new SoapFindTextPagerDevice((TextPagerDevice)device));
                }
                if (device.getType().equals(DeviceType.TEXT_PHONE)) {
                    textPhoneDevices.add(new SoapFindTextPhoneDevice((TextPhoneDevice)device));
                }
                if (device.getType().equals(DeviceType.VOICE)) {
                    voiceDevices.add(new SoapFindVoiceDevice((VoiceDevice)device));
                }
                if (device.getType().equals(DeviceType.GENERIC)) {
                    genericDevices.add(new SoapFindGenDevice((GenDevice)device));
                }
            }

            // These zero-length arrays only supply the element type; toArray allocates a new array
            // of the right size, so an empty bucket becomes an empty array, never null.
            SoapFindBlackBerryDevice[] b = new SoapFindBlackBerryDevice[0];
            SoapFindEmailDevice[] e = new SoapFindEmailDevice[0];
            SoapFindIMDevice [] i = new SoapFindIMDevice[0];
            SoapFindNumericPagerDevice[] n = new SoapFindNumericPagerDevice[0];
            SoapFindTextPagerDevice[] t = new SoapFindTextPagerDevice[0];
            SoapFindTextPhoneDevice[] p = new SoapFindTextPhoneDevice[0];
            SoapFindVoiceDevice[] v = new SoapFindVoiceDevice[0];
            SoapFindGenDevice[] g = new SoapFindGenDevice[0];

            // The arrays are passed in a fixed order: BlackBerry, email, IM, numeric pager, text
            // pager, text phone, voice, generic.
            this.devices = new SoapFindDevice(blackberryDevices.toArray(b),
                    emailDevices.toArray(e),
                    imDevices.toArray(i),
                    numericDevices.toArray(n),
                    textPagerDevices.toArray(t),
                    textPhoneDevices.toArray(p),
                    voiceDevices.toArray(v),
                    genericDevices.toArray(g));
        }
    }

    public SoapFindDevice getDevices() {
        return devices;
    }

    /**
     * Replaces the whole per-type bundle; nothing keeps it consistent with the status or
     * timestamp.
     */
    public void setDevices(SoapFindDevice devices) {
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
}
