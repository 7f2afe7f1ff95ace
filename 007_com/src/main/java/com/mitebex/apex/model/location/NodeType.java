/*
 * Pairs each kind of node with a short code and turns the constant name into words for display.
 */
package com.mitebex.apex.model.location;

/**
 * The two kinds of node. The short name is the one the node licence components use
 * (NUMBER_OF_AS_NODES, NUMBER_OF_NS_NODES). Stored by name.
 */
public enum NodeType {
    APPLICATION_SERVER("AS"),
    NOTIFICATION_SERVER("NS");

    /**
     * Fixed for each constant through the private constructor.
     */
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

    /**
     * @return the name in words, e.g. "Application Server" for APPLICATION_SERVER
     */
    public String getFormattedName() {
        // The loop starts at index 1, so the first letter keeps its case. Each underscore becomes
        // a space and raises the next letter, and every other letter is lowered, so
        // NOTIFICATION_SERVER gives "Notification Server".
        StringBuilder result = new StringBuilder(getName());
        boolean upperNext = false;
        for (int i = 1; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '_') {
                result.setCharAt(i, ' ');
                upperNext = true;
            } else {
                result.setCharAt(i, upperNext ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upperNext = false;
            }
        }
        return result.toString();
    }
}
