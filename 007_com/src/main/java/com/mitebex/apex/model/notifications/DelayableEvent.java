/*
 * Reports the remaining delay in whatever TimeUnit the caller asks for.
 */
package com.mitebex.apex.model.notifications;

import java.util.concurrent.TimeUnit;

public interface DelayableEvent {
    long getDelay(TimeUnit unit);
}
