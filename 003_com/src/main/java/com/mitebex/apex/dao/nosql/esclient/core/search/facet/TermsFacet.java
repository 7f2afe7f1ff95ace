/*
 * Parses a Gson JSON object into facet values: the "_type" string, the "missing", "total" and
 * "other" counts, and a "terms" array turned into Term objects. Every value is read once in the
 * constructor and held in final fields, and the getters only return them.
 */
package com.mitebex.apex.dao.nosql.esclient.core.search.facet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

public class TermsFacet
{
    private static final String TYPE = "_type";
    private static final String MISSING = "missing";
    private static final String TOTAL = "total";
    private static final String OTHER = "other";
    private static final String TERMS = "terms";

    private final String type;
    private final long missing;
    private final long total;
    private final long other;
    private final Term[] terms;

    public TermsFacet (JsonObject jobject)
    {
        type = JsonUtility.getString( jobject, TYPE );
        missing = JsonUtility.getLong( jobject, MISSING );
        total = JsonUtility.getLong( jobject, TOTAL );
        other = JsonUtility.getLong( jobject, OTHER );

        // The Term array matches the JSON array's length and order. An empty JSON array gives an
        // empty Term array, and any element that is not a JSON object makes getAsJsonObject throw.
        JsonArray ja = JsonUtility.getArray( jobject, TERMS );
        int size = ja.size();
        JsonObject jo = null;
        terms = new Term[size];
        for ( int i = 0; i < size; i++ )
        {
            jo = ja.get( i ).getAsJsonObject();
            terms[i] = new Term( jo );
        }
    }

    /**
     * Boxes the primitive field, so this never returns null.
     */
    public Long getMissing()
    {
        return missing;
    }

    public Long getTotal()
    {
        return total;
    }

    public Long getOther()
    {
        return other;
    }

    public Term[] getTerms()
    {
        return terms;
    }

    public String getType()
    {
        return type;
    }
}
