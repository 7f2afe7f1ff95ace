package com.mitebex.foundation.component.communication;

/**
 * The properties a {@link RoutingCriteria} can hold: the routing facts of a message (where it was
 * posted, what it is about) and of a subscriber (where it listens, what it serves). The constant
 * names are also used as JMS message property names, so they must stay valid identifiers.
 */
public enum RoutingProperty {
    /** The id of the node a message or subscriber belongs to. */
    NODE_ID,
    /** The URL of the message bus a message was posted on or a subscriber listens to. */
    MESSAGE_BUS_URL,
    /** The id of the cluster of nodes. */
    CLUSTER_ID,
    /** The delivery protocol (device type) a message needs or an engine serves. */
    PROTOCOL,
    /** The id of the protocol service provider. */
    PROVIDER_ID,
    /** The external service provider a request is addressed to. */
    EXTERNAL_SERVICE_PROVIDER,
    /** The external service providers a subscriber serves. */
    EXTERNAL_SERVICE_PROVIDERS,
    /** The name of the external service requested. */
    EXTERNAL_SERVICE_NAME,
    /** The id of an external service request. */
    EXTERNAL_SERVICE_REQUEST_ID,
    /** The id of the incident (event) a message is about. */
    INCIDENT_ID,
    /** The number of items of a job. */
    JOB_SIZE,
    /** The number of resources a subscriber has. */
    NUM_RESOURCES,
    /** The destination a message is meant for. */
    TARGET_DESTINATION
}
