/*
 * Orders resource item details by recording phrase, ignoring letter case, and rejects null
 * arguments.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class ResourceItemDetailImpl$RecordingPhraseComparator implements Comparator<ResourceItemDetailImpl> {
    @Override
    public int compare(ResourceItemDetailImpl cast1, ResourceItemDetailImpl cast2) {
        if( cast1 == null || cast2 == null ) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_RESD_COMPARE));
        }
        // Phrases are compared directly, with no special ranking for empty values.
        return cast1.getRecordingPhrase().compareToIgnoreCase(cast2.getRecordingPhrase());
    }
    static LogProxy proxy = new LogProxy(ResourceItemDetailImpl$RecordingPhraseComparator.class);
}
