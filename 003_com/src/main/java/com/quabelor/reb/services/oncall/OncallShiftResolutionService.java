package com.quabelor.reb.services.oncall;

/**
 * Works out which persons are on call in which shifts, for the on-call reminders. The reminder
 * preprocessing job holds it but calls none of its operations in this code base.
 */
public interface OncallShiftResolutionService {
}
