package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Default Comparator for sorting.
 *
 */
public class PredicateValueImpl$DefaultPredicateValueComparator implements Comparator<PredicateValue> {
    public int compare(PredicateValue pv1, PredicateValue pv2) {
        if (pv1 == null || pv2 == null) {
            throw new ClassCastException(new LogProxy(PredicateValueImpl$DefaultPredicateValueComparator.class)
                    .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }

        // If predicate isimportant() sort by that criteria
        if (pv1.getPredicate().isImportant() && pv2.getPredicate().isImportant()) {
            if (pv1.getPredicate().getRankingNumber() > pv2.getPredicate().getRankingNumber()) {
                return 1;
            } else {
                return -1;
            }
        } else if (pv1.getPredicate().isImportant()) {
            return -1;
        } else if (pv2.getPredicate().isImportant()) {
            return 1;
        }

        // If neither predicate isimportant() sort by rank
        if (pv1.getPredicate().getRankingNumber() > pv2.getPredicate().getRankingNumber()) {
            return 1;
        } else {
            return -1;
        }
    }
}
