/*
 * The three kinds of measurement a node communication statistics record can carry.
 */
package com.mitebex.apex.model.statistics;

/**
 * Kinds of statistics kept about the communication between two nodes. Stored by name.
 */
public enum NodeCommunicationStatisticsType {
    LATENCY,
    INTERRUPTION,
    ASYMMETRIC;
}
