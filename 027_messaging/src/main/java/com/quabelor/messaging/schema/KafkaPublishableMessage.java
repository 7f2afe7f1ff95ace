/*
 * Immutable pair of an orgId UUID and a record; Lombok generates the two-argument constructor and
 * the getters.
 */
package com.quabelor.messaging.schema;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class KafkaPublishableMessage {
    private final UUID orgId;
    private final XAvroGenericRecord record;
}
