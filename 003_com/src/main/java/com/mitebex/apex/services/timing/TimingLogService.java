/*
 * A single method, inject, hands one TimingLog to the service.
 */
package com.mitebex.apex.services.timing;

public interface TimingLogService {

    void inject(TimingLog log);
}
