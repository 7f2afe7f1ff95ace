/*
 * Reads one entry's "term" string and "count" number from a Gson JSON object through JsonUtility,
 * and keeps both in final fields that the getters return unchanged.
 */
package com.mitebex.apex.dao.nosql.esclient.core.search.facet;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

public class Term
{
    private static final String TERM = "term";
    private static final String COUNT = "count";

    private final String term;
    private final long count;

    public Term(JsonObject jobject)
    {
        term = JsonUtility.getString( jobject, TERM );
        count = JsonUtility.getLong( jobject, COUNT );
    }

    public String getTerm()
    {
        return term;
    }

    public long getCount()
    {
        return count;
    }

}
