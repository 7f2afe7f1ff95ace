package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.notifications.ContactSession;

/**
 * The context class for the phone scripts.
 * 
 */
public class PhoneScriptContext extends TelviRoObject {
    private ContactSession contactSession = null;
    private PhoneCallService phoneCallService = null;

    /**
     * @return the contactSession
     */
    public ContactSession getContactSession() {
        return this.contactSession;
    }

    /**
     * @param contactSession the contactSession to set
     */
    public void setContactSession(ContactSession contactSession) {
        this.contactSession = contactSession;
    }

    /**
     * @return the PhoneCallService
     */
    public PhoneCallService getPhoneCallService() {
        return this.phoneCallService;
    }

    /**
     * @param phoneCardService the PhoneCallService to set
     */
    public void setPhoneCallService(PhoneCallService phoneCardService) {
        this.phoneCallService = phoneCardService;
    }
}
