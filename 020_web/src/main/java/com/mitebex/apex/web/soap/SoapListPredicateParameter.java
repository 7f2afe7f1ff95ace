/*
 * A plain holder for one predicate parameter: a name, an anyValue flag and a
 * SoapListPredicateValue, each set independently with no checks between them.
 */
package com.mitebex.apex.web.soap;

public class SoapListPredicateParameter {
    String name;
    boolean anyValue;
    SoapListPredicateValue values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SoapListPredicateValue getValues() {
        return values;
    }

    public void setValues(SoapListPredicateValue values) {
        this.values = values;
    }

    public boolean isAnyValue() {
        return anyValue;
    }

    public void setAnyValue(boolean anyValue) {
        this.anyValue = anyValue;
    }
}
