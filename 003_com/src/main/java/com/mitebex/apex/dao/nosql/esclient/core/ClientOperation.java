/*
 * Each constant carries the lowercase name that the actions return from getName.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

/**
 * The operations of the ElasticSearch client. The operation of an action decides how the
 * response to it is read.
 */
public enum ClientOperation {

    Index("index"),
    Delete("delete"),
    Bulk("bulk"),
    Search("search"),
    NodesInfo("nodes_info");

    /** Left false; the actions test it when they choose their REST method. */
    public static boolean z;

    /**
     * Set once per constant: Index maps to "index" and NodesInfo to "nodes_info".
     */
    private final String name;

    private ClientOperation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
