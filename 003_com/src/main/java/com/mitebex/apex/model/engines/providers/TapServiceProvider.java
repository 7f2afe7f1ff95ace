/*
 * Extends the TAPL serial settings with the data the TAP protocol category needs: a target phone
 * number with area code and country, an initial string and a maximum message length. The length is
 * kept as one int in which -1 means no limit. The web-facing accessors translate that -1 to and
 * from null. getPhoneNumber fills the number's country data from the provider's country when
 * asked. checkProtocolData adds a non-empty-number rule to the inherited serial checks.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class TapServiceProvider extends TaplServiceProvider
{
    private static final long serialVersionUID = -1458444310428170083L;

    /**
     * Never null, because it is set here and setPhoneNumber refuses null, so the area-code and
     * number accessors can dereference it directly.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();
    private Country country;
    private String initialString;
    /**
     * 160 by default; -1 means no limit for both the plain and the web accessors.
     */
    private int maxMessageLength = 160;

    private static final String[] STRINGS = {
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
                    key = 39;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public TapServiceProvider()
    {
        // Runs after TaplServiceProvider's constructor has set TAPL, so the category ends up as
        // TAP.
        setProtocolCategory(MessageProtocol.TAP);
    }
    
    @Override
    public int getMaxMessageLength()
    {
        return maxMessageLength;
    }

    @Override
    public void setMaxMessageLength(int maxMessageLength)
    {
        // 0 is treated as no limit and stored as -1; every other value, negative ones included, is
        // stored unchanged.
        if(maxMessageLength == 0) {
            maxMessageLength = -1;//no limit
        }
        this.maxMessageLength = maxMessageLength;
    }
    
    @Override
    public void setWebMaxMessageLength(Integer max)
    {
        // Null from the web side means no limit and is stored as -1.
        if (max == null)
        {
            max = -1;
        }
        // Any other value goes to checkRange with a minimum of 10 and no maximum; unlike
        // setMaxMessageLength, 0 is not turned into -1 here.
        if (max != -1)
        {
            int minValue = 10;
            checkRange(STRINGS[0], max, minValue, null);    // None=-1, nothing = null
        }
        maxMessageLength = max;
    }
    
    @Override
    public Integer getWebMaxMessageLength()
    {
        // Maps -1 back to null, so setWebMaxMessageLength(null) followed by this getter gives
        // null, while 160 comes back as 160.
        if (maxMessageLength == -1)
        {
            return null;
        }
        
        return maxMessageLength;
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
        // Both the 10-character length limit and the pattern in STRINGS[3] are checked before the
        // area code reaches the PhoneNumber.
        checkLength(STRINGS[4], areaCode, null, 10);
        checkRegex(STRINGS[4], areaCode, STRINGS[3]);

        phoneNumber.setAreaCode(areaCode);
    }
    
    public PhoneNumber getPhoneNumber()
    {
        // The country's code and dial code are copied into the number only while its country code
        // is empty. Once it holds one, later calls leave it as it is, even after setCountry
        // changes the country.
        if (getCountry() != null && phoneNumber != null && StringUtility.isEmptyString(phoneNumber.getCountryCode()))
        {
            phoneNumber.setCountryCode(getCountry().getCountryCode());
            phoneNumber.setCountryDialCode(getCountry().getDialCode());
        }
        
        return phoneNumber;
    }

    public String getNumber()
    {
        return phoneNumber.getNumber();
    }

    public void setNumber(String number)
    {
        // Both checks run before the null test below. A null number therefore reaches checkLength
        // and checkRegex first and, if they let it pass, is refused with NullPointerException.
        checkLength(STRINGS[2], number, null, 30);
        checkRegex(STRINGS[2], number, STRINGS[1]);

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
    
    @Override
    public void checkProtocolData() 
    {
        super.checkProtocolData();
        
        // Goes through getPhoneNumber, so this check also fills in country data as a side effect.
        if (StringUtility.isEmptyString(getPhoneNumber().getNumber()))
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.TAP_EMPTY_PHONE_NUMBER, new Object[0]));
        }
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
