/*
 * Finds the roots of a tree kept as a map from node to children: it collects every child once into
 * a set and keeps the keys that are not in it.
 */
package com.mitebex.foundation.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks trees stored as maps from each node to the list of its children.
 */
public class MapNavigator {

    private MapNavigator() {
    }

    /**
     * @param tree each node mapped to its children
     * @return the nodes of the map that are no node's child, in the map's order
     */
    public static <T> List<T> findRoots(Map<T, ? extends Collection<T>> tree) {
        Set<T> children = new HashSet<T>();
        for (Collection<T> nodeChildren : tree.values()) {
            if (nodeChildren != null) {
                children.addAll(nodeChildren);
            }
        }
        List<T> roots = new ArrayList<T>();
        // Example: {A=[B, C], B=[D], E=null} gives [A, E]. C and D are not keys, so they are never
        // roots, and nodes that all lie on a cycle give no roots.
        for (T node : tree.keySet()) {
            if (!children.contains(node)) {
                roots.add(node);
            }
        }
        return roots;
    }
}
