/*
 * Pairs one event variable name with its values, each wrapped in a ListEventTokenValue, as built
 * by ListEventTokens.
 */
package com.mitebex.apex.web.soap;

import java.util.Collection;

/**
 *
 * @see ListEventTokens
 *
 */
public class ListEventToken
{
    String name;
    ListEventTokenValue[] values;

    /**
     * Constructs this for use within ListEventTokens.
     *
     * @param name
     * @param values
     */
    public ListEventToken(String name, Collection <String> values) {
        this.name = name;
        // The array is sized from values.size() and filled in iteration order, so values must be
        // non-null; an empty collection gives an empty array.
        this.values = new ListEventTokenValue[values.size()];
        int i = 0;
        for ( String value : values ) {
            this.values[i++] = new ListEventTokenValue(value);
        }
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValues( ListEventTokenValue[] values ) {
        this.values = values;
    }

    public ListEventTokenValue[] getValues() {
        return values;
    }
}
