/*
 * Declares purging expired signals by archive period in days, and clearing trigger suppression.
 */
package com.mitebex.apex.dao;

public interface SignalDAO {

    void purgeExpiredSignals(long archivePeriodDays);

    void purgeTriggerSuppression();
}
