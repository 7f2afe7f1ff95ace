/*
 * An immutable holder of a response: all four fields are final and set once in the constructor.
 * Equality and hashing use only the response text, so responses from different devices or times
 * count as one in a set or as a map key.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;

import java.io.Serializable;
import java.util.Date;

/**
 * A response received to a notification. Responses are equal when their response texts are, so
 * responses can be tallied by text.
 */
public class NotificationResponseImpl implements NotificationResponse, Serializable {

    private static final long serialVersionUID = -6310383196391437811L;

    private final String response;
    /**
     * Final only for the reference: the Date is kept as passed, so the caller's later changes to
     * it show through.
     */
    private final Date responseTime;
    private final DeviceType deviceType;
    private final Contribution contribution;

    public NotificationResponseImpl(String response, Date responseTime, DeviceType deviceType,
        Contribution contribution) {
        this.response = response;
        this.responseTime = responseTime;
        this.deviceType = deviceType;
        this.contribution = contribution;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public Date getResponseTime() {
        return responseTime;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public Contribution getContribution() {
        return contribution;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Accepts any NotificationResponse, not just this class, and compares only getResponse.
        if (!(obj instanceof NotificationResponse)) {
            return false;
        }
        String other = ((NotificationResponse) obj).getResponse();
        // Two null texts are equal; a null text and a non-null text are not.
        return response == null ? other == null : response.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null text hashes to 0, and any other text uses the String
        // hash.
        return response == null ? 0 : response.hashCode();
    }

    @Override
    public String toString() {
        // Returns null when the response text is null.
        return response;
    }
}
