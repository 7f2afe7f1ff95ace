/*
 * Contract of a provider that is polled: its poll frequency and its default poll period, both
 * ints.
 */
package com.mitebex.apex.model.engines.providers;

public interface QueryableProvider {
    int getPollFrequency();
    void setPollFrequency(int pollFrequency);
    int getDefaultPollPeriod();
    void setDefaultPollPeriod(int defaultPollPeriod);
}
