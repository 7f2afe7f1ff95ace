/*
 * Wraps an array of SoapFindPersonNotification entries as a result list; it is null until
 * setPersonNotification is called.
 */
package com.mitebex.apex.web.soap;

public class SoapPersonNotificationList {

    private SoapFindPersonNotification[] personNotification;

    public SoapFindPersonNotification[] getPersonNotification() {
        return personNotification;
    }

    public void setPersonNotification(
                                      SoapFindPersonNotification[] personNotification) {
        this.personNotification = personNotification;
    }

}
