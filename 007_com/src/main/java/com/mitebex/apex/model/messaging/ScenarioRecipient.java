/*
 * Pairs a Recipient with its fill count within a scenario.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Recipient;

public interface ScenarioRecipient {
    Recipient getRecipient();
    int getFillCount();
}
