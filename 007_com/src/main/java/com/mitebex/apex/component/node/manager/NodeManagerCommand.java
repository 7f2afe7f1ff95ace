/*
 * Two commands the node's observer can receive: restart the node, or shut it down.
 */
package com.mitebex.apex.component.node.manager;

/**
 * Command sent to the observer of the node: restart the node, or shut it down.
 */
public enum NodeManagerCommand
{
    RESTART,
    SHUTDOWN
}
