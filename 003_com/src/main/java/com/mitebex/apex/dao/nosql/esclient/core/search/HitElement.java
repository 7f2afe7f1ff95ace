/*
 * Wraps one hit of a search response. The constructor reads the id and the source object out of
 * the hit JSON once, through JsonUtility, and the getters only return those stored values; nothing
 * sets them later.
 */
package com.mitebex.apex.dao.nosql.esclient.core.search;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

/**
 * This class is used to represent one search hit.
 */
public class HitElement {

    /**
     * Keys of the two hit fields that the constructor reads.
     */
    private static final String ID = "_id";
    private static final String SOURCE = "_source";

    private final String id;
    private final JsonObject source;

    /**
     * Constructor using JsonObject.
     * @param jobject JsonObject.
     */
    public HitElement(JsonObject jobject) {
        id = JsonUtility.getString(jobject, ID);
        source = JsonUtility.getObject(jobject, SOURCE);
    }

    /**
     * Returns the id of the document.
     * @return id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the document, or null when the hit does not carry it.
     * @return the document.
     */
    public JsonObject getSource() {
        return source;
    }
}
