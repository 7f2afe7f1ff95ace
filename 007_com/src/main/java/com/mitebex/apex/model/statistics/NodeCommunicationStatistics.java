package com.mitebex.apex.model.statistics;

public class NodeCommunicationStatistics {
}
