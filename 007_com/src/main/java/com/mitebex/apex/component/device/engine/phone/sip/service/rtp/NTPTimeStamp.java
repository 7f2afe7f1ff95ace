/*
 * getNtpTime converts Java epoch milliseconds into the two 32 bit halves of an NTP time stamp;
 * instances cannot be changed once made.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

/**
 * An NTP time stamp (RFC 1305), as RTCP sender reports carry it: whole seconds since
 * 1 January 1900 and the fraction of a second in units of 2^-32 seconds.
 */
public final class NTPTimeStamp {

    /** Seconds from 1 January 1900 (NTP era 0) to 1 January 1970 (Java time). */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final long seconds;

    private final long fraction;

    private NTPTimeStamp(long seconds, long fraction) {
        this.seconds = seconds;
        this.fraction = fraction;
    }

    /**
     * @param timeInMillis milliseconds since 1 January 1970
     */
    public static NTPTimeStamp getNtpTime(long timeInMillis) {
        long seconds = timeInMillis / 1000 + SECONDS_1900_TO_1970;
        // Scales the milliseconds past the whole second to units of 2^-32 seconds; for example,
        // 500 ms gives (500 << 32) / 1000 = 2^31.
        long fraction = ((timeInMillis % 1000) << 32) / 1000;
        // Masking keeps each half to unsigned 32 bits, so the seconds wrap to zero once they pass
        // 2^32 - 1.
        return new NTPTimeStamp(seconds & 0xFFFFFFFFL, fraction & 0xFFFFFFFFL);
    }

    /** @return the seconds, unsigned 32 bits */
    public long getSeconds() {
        return seconds;
    }

    /** @return the fraction of a second, unsigned 32 bits */
    public long getFraction() {
        return fraction;
    }
}
