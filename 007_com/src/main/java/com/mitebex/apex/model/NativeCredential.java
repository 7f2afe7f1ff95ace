/*
 * Web credential that also exposes the set of its earlier values, kept as HistoricalCredential
 * records.
 */
package com.mitebex.apex.model;

import java.util.Set;

public interface NativeCredential extends WebCredential {
    Set<HistoricalCredential> getHistoricalCredentials();
}
