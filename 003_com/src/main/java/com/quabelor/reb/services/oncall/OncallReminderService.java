package com.quabelor.reb.services.oncall;

/**
 * Sends the reminders of upcoming on-call shifts. The reminder preprocessing job holds it but calls
 * none of its operations in this code base.
 */
public interface OncallReminderService {
}
