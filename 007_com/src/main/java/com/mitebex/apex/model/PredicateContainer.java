/*
 * Contract only: how sorting, ranking and name matching work is left to implementers. Lookups come
 * by numeric id, by name and by an id given as a String; additions return a Collection of
 * Predicate, and removals report success as a boolean.
 */
package com.mitebex.apex.model;

import java.util.Collection;
import java.util.List;

/**
 * An object that holds predicates (event domains, subscription domains, message domains,
 * scenarios and enhanced messages): the predicates can be looked up by id or name, added,
 * removed and listed by ranking.
 */
public interface PredicateContainer {
    Collection<Predicate> getPredicates();
    Collection<Predicate> getSortedPredicates();
    List<Predicate> getOrderedImportantPredicates();
    Collection<Predicate> getRankedPredicates();
    boolean hasPredicates();
    boolean hasPredicate(String name);
    boolean hasPredicate(Predicate pred);
    Predicate getPredicate(long id);
    Predicate getPredicateByName(String name);
    Predicate getPredicateById(String predicateId);
    void setPredicates(Collection<Predicate> predicates);
    /**
     * Separate from setPredicates, which takes the full collection; the contract alone does not
     * fix how the two differ.
     */
    void setModifiedPredicates(Collection<Predicate> incomingPredicates);
    Collection<Predicate> addPredicate(String name);
    Collection<Predicate> addPredicate(Predicate pred);
    Collection<Predicate> addPredicate(String name, CustomType type);
    /**
     * The only addition that takes adjustRanking; the others take a name, a predicate, or a name
     * with a CustomType.
     */
    Collection<Predicate> addPredicate(Predicate pred, boolean adjustRanking);
    boolean removePredicate(Predicate pred);
    boolean removePredicateById(String predicateId);
}
