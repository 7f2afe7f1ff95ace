/*
 * Wraps a Gson JSON object and parses its optional "name" member into a TermsFacet, which getName
 * returns.
 */
package com.mitebex.apex.dao.nosql.esclient.core.search.facet;

import com.google.gson.JsonObject;

public class Facet
{
    private final static String NAME = "name";

    private final TermsFacet name;

    public Facet(JsonObject jobject)
    {
        if ( jobject.has( NAME ) )
        {
            // Without a "name" member the field stays null. getAsJsonObject throws if the member
            // is not a JSON object.
            name = new TermsFacet( jobject.get( NAME ).getAsJsonObject() );
        }
        else
        {
            name = null;
        }

    }

    public TermsFacet getName()
    {
        return name;
    }
}
