/*
 * Holds a time zone's ID and its GMT offset at a given instant, as a sign and four digits.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.OrgTimeZone;

import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;

public class SoapGroupTimezone {

    String identifier;
    String gmtOffset;

    public SoapGroupTimezone(OrgTimeZone orgTimeZone, Date date) {
        TimeZone tz = orgTimeZone.getTimeZone();
        identifier = tz.getID();

        // The offset is taken at the given date, so any daylight saving in force then counts.
        int offSet = tz.getOffset(date.getTime());
        // Truncating division and abs strip the sign, which is added back once below. For example,
        // -12600000 ms is -210 minutes, giving -0330. Zero or positive offsets get no sign.
        int offsetHours = Math.abs((offSet / 1000 / 60 / 60));
        int offsetMins = Math.abs((offSet / 1000 / 60 % 60));

        String neg = "";
        if (offSet < 0) {
            neg = "-";
        }

        Formatter fmt = new Formatter();
        gmtOffset = fmt.format("%s%02d%02d", neg, offsetHours, offsetMins).toString();
    }

    public String getGmtOffset() {
        return gmtOffset;
    }

    public void setGmtOffset(String gmtOffset) {
        this.gmtOffset = gmtOffset;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

}
