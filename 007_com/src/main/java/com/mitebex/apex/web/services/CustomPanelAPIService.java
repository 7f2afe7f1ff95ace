/*
 * One boolean call taking the notification id, the chosen response, a nullable Long user id and a
 * device type.
 */
package com.mitebex.apex.web.services;

/**
 * Entry point for custom messaging panels that answer a notification on behalf of a user.
 */
public interface CustomPanelAPIService {

	boolean processNotificationResponse(long notificationId, String responseChoice, Long userId, String deviceType);
}
