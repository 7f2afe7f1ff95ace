/*
 * Exposes a single Person, returned by getMonitor, to callers of implementing types.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Person;

public interface EnhancedMessageMonitor {
    Person getMonitor();
}
