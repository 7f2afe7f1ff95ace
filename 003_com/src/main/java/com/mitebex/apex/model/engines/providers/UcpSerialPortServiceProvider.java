/*
 * Holds and validates the settings for the PUCP protocol category: a target phone number with area
 * code and country, serial-line parameters, handshaking and an initial string. It declares its own
 * copies of the phone and serial fields, following TapServiceProvider and TaplServiceProvider. It
 * also keeps its own lazily built, non-serialized SerialPortParametersChecker. checkProtocolData
 * runs the parent's checks first. It then requires a non-empty phone number and finally
 * re-validates data bits, stop bits, parity and baud rate.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class UcpSerialPortServiceProvider extends UcpServiceProvider
{
    private static final long serialVersionUID = 3321320314534233405L;
    
    /**
     * Transient and rebuilt on demand by getChecker, so a deserialized instance gets a fresh
     * checker on its first validation.
     */
    private transient SerialPortParametersChecker checker;
    
    /**
     * Never null, because it is set here and setPhoneNumber refuses null.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();
    private int baudrate = 2400;
    private int databits = 7;
    private int stopbits = 1;
    private int parity = 2;
    private int flowControl = 1;
    /**
     * Starts at 0 and is stored without any check, unlike the other serial parameters.
     */
    private int handshaking;
    
    private String initialString;
    private Country country;

    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public UcpSerialPortServiceProvider()
    {
        // Every instance built through this constructor gets the PUCP protocol category.
        setProtocolCategory(MessageProtocol.PUCP);
    }
    
    public Country getCountry()
    {
        return country;
    }

    public void setCountry(Country country)
    {
        this.country = country;
    }
    
    public String getCountryCode()
    {
        // Requires a country to have been set; with none, dereferencing it throws
        // NullPointerException.
        return country.getDialCode();
    }
    
    public String getAreaCode()
    {
        return phoneNumber.getAreaCode();
    }

    public void setAreaCode(String areaCode)
    {
        // The area code is limited to 10 characters and must match the pattern in STRINGS[0];
        // STRINGS[1] is the first argument of both checks.
        checkLength(STRINGS[1], areaCode, null, 10);
        checkRegex(STRINGS[1], areaCode, STRINGS[0]);

        phoneNumber.setAreaCode(areaCode);
    }
    
    public PhoneNumber getPhoneNumber()
    {
        // Country data is copied only while the number has no country code, so a number given its
        // own code through setPhoneNumber keeps it.
        if (getCountry() != null && phoneNumber != null)
        {
            // fill in the country from the provider when the number has none
            if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
            {
                phoneNumber.setCountryCode(getCountry().getCountryCode());
                phoneNumber.setCountryDialCode(getCountry().getDialCode());   
            }
        }
        
        return phoneNumber;
    }

    public String getNumber()
    {
        return phoneNumber.getNumber();
    }

    public void setNumber(String number)
    {
        // Both checks run before the null test below, so a null number reaches checkLength and
        // checkRegex first. If they let it pass, it is refused with NullPointerException instead
        // of being stored.
        checkLength(STRINGS[3], number, null, 30);
        checkRegex(STRINGS[3], number, STRINGS[2]);

        if (number == null)
        {
            throw new NullPointerException();
        }

        phoneNumber.setNumber(number);
    }
    
    public void setPhoneNumber(PhoneNumber phoneNumber)
    {
        if (phoneNumber == null)
        {
            throw new NullPointerException();
        }
        
        this.phoneNumber = phoneNumber;
    }
    
    public int getBaudrate()
    {
        return baudrate;
    }

    public void setBaudrate(int baudrate)
    {
        // Validation runs before the assignment, so the field only changes after the checker
        // returns.
        getChecker().checkBaudrate(baudrate);
        this.baudrate = baudrate;
    }
    
    public int getHandshaking() {
        return handshaking;
    }

    public void setHandshaking(int handshaking) {
        // Stored without validation.
        this.handshaking = handshaking;
    }
    
    public int getParity()
    {
        return parity;
    }

    public void setParity(int parity)
    {
        getChecker().checkParity(parity);
        this.parity = parity;
    }
    
    public int getFlowControl()
    {
        return flowControl;
    }
    
    public void setFlowControl(int flowControl)
    {
        getChecker().checkFlowControl(flowControl);
        // Flow control is validated only in this setter; checkProtocolData does not check it
        // again.
        this.flowControl = flowControl;
    }

    public int getStopbits()
    {
        return stopbits;
    }
    
    public void setStopbits(int stopbits)
    {
        // The bounds 1 to 2 go to checkRange, then the checker tests the value, and only then is
        // it stored.
        checkRange(STRINGS[5], stopbits, 1, 2);
        getChecker().checkStopbits(stopbits);
        this.stopbits = stopbits;
    }

    public int getDatabits()
    {
        return databits;
    }

    public void setDatabits(int databits)
    {
        // Same two-step check for data bits, with the bounds 5 to 8.
        checkRange(STRINGS[4], databits, 5, 8);
        getChecker().checkDatabits(databits);
        this.databits = databits;
    }

    @Override
    public void checkProtocolData()
    {
        super.checkProtocolData();
        
        // Tests the string form of the whole PhoneNumber returned by getPhoneNumber, whereas
        // TapServiceProvider tests only the number part.
        if (StringUtility.isEmptyString(getPhoneNumber().toString()))
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.UCP_EMPTY_PHONE_NUMBER, new Object[0]));
        }
        
        // Serial values are checked after the phone number, so a missing number is reported before
        // any serial error.
        getChecker().checkDatabits(getDatabits()); 
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());
    }

    private SerialPortParametersChecker getChecker()
    {
        // Created on first use, including the first use after deserialization.
        if (checker == null)
        {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }

    public String getInitialString()
    {
        return initialString;
    }

    public void setInitialString(String initialString)
    {
        // Stored without validation.
        this.initialString = initialString;
    }    
}
