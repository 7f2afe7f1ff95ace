/*
 * Declares storage of the numbered reply choices for a phone number, a notification and an alarm
 * event. It can fetch the next choices, update them, list a notification's choices, map a choice
 * back to its response or its notification id, and clear expired entries.
 */
package com.mitebex.apex.dao;

import java.util.Date;
import java.util.List;

public interface SimpleResponseDAO {

    void clearExpiredResponseChoices(Date currentTime);

    List<String> getNextResponseChoicesForNumber(String phoneNumber, long notificationId, long alarmEventId, List<String> responseChoices);

    void updateResponseChoices(List<String> simpleResponseChoices, String phoneNumber, long notificationId, long alarmEventId, List<String> responseChoices);

    List<String> getResponseChoicesForNotification(long notificationId);

    String getResponseForSimpleResponseChoice(Integer simpleResponseChoice, long alarmSetId);

    long getNotificationIdForResponse(String phoneNumber, Integer simpleResponseChoice);
}
