/*
 * Carries the reply to an active-user-notifications lookup as plain properties: a status text, a
 * server timestamp rendered in GMT, and the notification list. The full constructor converts its
 * typed inputs to strings once. The no-argument constructor and the setters let the object be
 * filled one property at a time, with status and timestamp starting as empty strings.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindActiveUserNotificationsReturn {

  /**
   * Day/month/year with a 12-hour clock and no leading zero on the hour, so a time of 13:05:09 GMT
   * renders as 1:05:09 followed by the default locale's PM marker.
   */
  private static String DATE_FORMAT = "dd/MM/yyyy h:mm:ss a";

  private String status = "";
  private String serverTimestamp = "";
  private SoapFindDetailedPersonNotificationList detailedPersonNotificationList;

  public FindActiveUserNotificationsReturn() { }

  /**
   * serverTimestamp and status must be non-null because both are dereferenced at once;
   * personNotificationList is stored as given, null included.
   */
  public FindActiveUserNotificationsReturn(Date serverTimestamp, SoapReturnStatus status, SoapFindDetailedPersonNotificationList personNotificationList) {

      SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

      this.serverTimestamp = formatter.format(serverTimestamp);
      this.status = status.toString();

      this.setDetailedPersonNotificationList(personNotificationList);
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
      this.status = status;
  }

  public String getServerTimestamp() {
      return serverTimestamp;
  }

  public void setServerTimestamp(String serverTimestamp) {
      this.serverTimestamp = serverTimestamp;
  }

  public void setDetailedPersonNotificationList(SoapFindDetailedPersonNotificationList detailedPersonNotificationList) {
      this.detailedPersonNotificationList = detailedPersonNotificationList;
  }

  public SoapFindDetailedPersonNotificationList getDetailedPersonNotificationList() {
      return detailedPersonNotificationList;
  }
    
  @Override
  public String toString()
  {
    return "FindActiveUserNotificationsReturn{" +
      "status='" + this.status + '\'' +
      ", serverTimestamp='" + this.serverTimestamp + '\'' +
      ", detailedPersonNotificationList=" + this.detailedPersonNotificationList + 
    '}';
  }

}
