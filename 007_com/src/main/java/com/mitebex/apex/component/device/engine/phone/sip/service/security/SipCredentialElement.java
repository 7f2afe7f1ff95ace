/*
 * Pairs a SipUserCredentials with the branch ids of the requests sent using it. pushBranchID
 * records a sent request, and popBranchID removes one and reports whether it was there. The list
 * methods synchronize on the element, but the credentials accessors do not.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.security;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The credentials used for one authentication realm, with the branch ids of the requests that
 * were sent with them. A challenge for a branch that already used them means the credentials were
 * refused.
 */
class SipCredentialElement extends TelviRoObject
{
    private SipUserCredentials sipUserCredentials;

    private final List<String> branchIDs = new ArrayList<String>();

    SipUserCredentials getSipUserCredentials()
    {
        return sipUserCredentials;
    }

    void setSipUserCredentials(SipUserCredentials sipUserCredentials)
    {
        this.sipUserCredentials = sipUserCredentials;
    }

    /**
     * Remembers a request sent with these credentials.
     */
    synchronized void pushBranchID(String branchID)
    {
        branchIDs.add(branchID);
    }

    /**
     * Forgets a request.
     *
     * @return true if a request of that branch had been sent with these credentials
     */
    synchronized boolean popBranchID(String branchID)
    {
        // List.remove drops only the first match, so an id pushed twice must be popped twice.
        return branchIDs.remove(branchID);
    }
}
