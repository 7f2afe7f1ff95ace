package com.mitebex.apex.model.location;

/**
 * The two kinds of node. The short name is the one the node licence components use
 * (NUMBER_OF_AS_NODES, NUMBER_OF_NS_NODES). Stored by name.
 */
public enum NodeType {
    APPLICATION_SERVER("AS"),
    NOTIFICATION_SERVER("NS");

    private final String shortName;

    private NodeType(String shortName) {
        this.shortName = shortName;
    }

    public String getName() {
        return name();
    }

    public String getShortName() {
        return shortName;
    }
}
