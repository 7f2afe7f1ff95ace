/*
 * Turns a list of Country records into a SoapCountries wrapper, alongside a status string and a
 * GMT server time text. Each country is copied field by field into a new SoapCountry, so the
 * result holds no Country objects.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.Country;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FindCountriesReturn
{
    String status;
    String serverTimestamp;
    SoapCountries countries;

    public FindCountriesReturn(
            Date             serverTimestamp,
            SoapReturnStatus statusCode,
            List<Country>       orgCountries)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        this.status          = statusCode.toString();

        // A null input gives a wrapper around an empty array, so this constructor never leaves
        // countries null.
        if(orgCountries != null)
        {
            // The array is sized from the list and filled by index, so position i in the result
            // matches position i in the input; for example, a three-country list fills indices 0
            // to 2 in the same order.
            SoapCountry[] soapCountries = new SoapCountry[orgCountries.size()];
            for(int i = 0 ; i < orgCountries.size() ; i++)
            {
                Country orgCountry = orgCountries.get(i);

                SoapCountry soapCountry = new SoapCountry();
                soapCountry.setIdentifier(orgCountry.getId());
                soapCountry.setName(orgCountry.getName());
                // The country's own code goes into the override property of the copy.
                soapCountry.setCountryCodeOverride(orgCountry.getCountryCode());

                soapCountries[i] = soapCountry;
            }
            countries = new SoapCountries(soapCountries);
        }
        else
        {
            countries = new SoapCountries(new SoapCountry[0]);
        }
    }

    public SoapCountries getCountries()
    {
        return countries;
    }

    public void setCountries(SoapCountries countries)
    {
        this.countries = countries;
    }

    public String getServerTimestamp()
    {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp)
    {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }


}
