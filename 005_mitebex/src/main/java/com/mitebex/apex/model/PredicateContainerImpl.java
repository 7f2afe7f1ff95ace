package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Holds an alarm point object's predicates. Ranking numbers are kept contiguous from 1 as ranked
 * predicates are added and removed, and rank 0 means unranked.
 */
public abstract class PredicateContainerImpl extends TelviRoModelObject implements PredicateContainer {
    
    private Collection<Predicate> predicates;
    
    protected PredicateContainerImpl() {
        super();
    }

    /**
     * Gets the collection of predicates.
     */
    @Override
    public Collection<Predicate> getPredicates() {
        // Created lazily so callers never receive null. The default TreeSet keeps predicates in
        // their compareTo order.
        if (predicates == null) {
            setPredicates(new TreeSet<>());
        }
        return this.predicates;
    }

    /**
     * Gets the sorted collection of predicates.
     */
    @Override
    public Collection<Predicate> getSortedPredicates() {
        // Returns a sorted copy, so changes to the result do not reach the container.
        return new TreeSet<Predicate>(getPredicates());
    }

    /**
     * Gets the collection of RANKED predicates..
     */
    @Override
    public List<Predicate> getOrderedImportantPredicates() {
        // The ranked predicates come from a HashSet, so predicates with equal rank end up in no
        // fixed order.
        List<Predicate> preds = new ArrayList<Predicate>(getRankedPredicates());
        Collections.sort(preds, new Comparator<Predicate>() {
            @Override
            public int compare(Predicate p1, Predicate p2) {
                // Reduces the rank difference to -1, 0 or 1. For example, ranks 5 and 2 give a
                // difference of 3, which is returned as 1.
                int difference = p1.getRankingNumber() - p2.getRankingNumber();
                return difference == 0 ? 0 : difference / Math.abs(difference);
            }
        });
        return preds;
    }

    /**
     * Gets the collection of predicates ordered by rank.
     */
    public List<Predicate> getPredicatesOrderedByRanking() {
        // Includes unranked predicates. Their rank of 0 puts them ahead of every positive rank.
        List<Predicate> preds = new ArrayList<Predicate>(getPredicates());
        Collections.sort(preds, new Comparator<Predicate>() {
            @Override
            public int compare(Predicate p1, Predicate p2) {
                int difference = p1.getRankingNumber() - p2.getRankingNumber();
                return difference == 0 ? 0 : difference / Math.abs(difference);
            }
        });
        return preds;
    }

    /**
     * Gets the collection of RANKED predicates..
     */
    @Override
    public Collection<Predicate> getRankedPredicates() {
        Collection<Predicate> rankedPredicates = new HashSet<Predicate>();

        for (Predicate predicate : getPredicates()) {
            if (predicate.isRanked()) {
                rankedPredicates.add(predicate);
            }
        }
        return rankedPredicates;
    }

    @Override
    public boolean hasPredicates() {
        if (!getPredicates().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets whether the predicate exists in the collection of predicates.
     */
    @Override
    public boolean hasPredicate(String newPredicate) {
        // Matching is by name only and ignores case, so a throwaway PredicateImpl just carries the
        // name.
        return hasPredicate(new PredicateImpl(newPredicate));
    }

    /**
     * Gets whether the predicate exists in the collection of predicates.
     */
    @Override
    public boolean hasPredicate(Predicate newPredicate) {
        for (Predicate pred : getPredicates()) {
            if (pred.getName().equalsIgnoreCase(newPredicate.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the predicate with the given id if it exists.
     */
    @Override
    public Predicate getPredicate(long predicateId) {
        for (Predicate predicate : getPredicates()) {
            if (predicate.getId() == predicateId) {
                return predicate;
            }
        }
        return null;
    }
    
    /**
     * Gets the predicate with the given name if it exists.
     */
    @Override
    public Predicate getPredicateByName(String name) {
        for (Predicate predicate : getPredicates()) {
            // Names are compared ignoring case, and the first match in iteration order wins.
            if (predicate.getName().equalsIgnoreCase(name)) {
                return predicate;
            }
        }
        return null;
    }

    /**
     * Sets the following predicates to the event.
     */
    @Override
    public void setPredicates(Collection<Predicate> predicates) {
        // Keeps the given collection itself, without copying it. Later changes through this
        // container also change the caller's collection.
        this.predicates = predicates;
    }

    /**
     * Sets the following predicates to the event.
     */
    @Override
    public void setModifiedPredicates(Collection<Predicate> modifiedPredicates) {
        // First drops predicates absent from the new set, judged by equals. Matching predicates
        // are then synced in place so existing instances are kept, and the rest are added. Ranks
        // are not adjusted here.
        this.getPredicates().retainAll(modifiedPredicates);
        for (Predicate candidate : modifiedPredicates) {
            boolean found = false;
            Iterator<Predicate> itr = this.getPredicates().iterator();
            while (!found && itr.hasNext()) {
                Predicate curr = itr.next();
                if (curr.equals(candidate)) {
                    found = true;
                    curr.sync(candidate);
                }
            }
            if (!found) {
                this.getPredicates().add(candidate);
            }
        }
    }

    /**
     * Removes the set of predicates from the predicate.
     */
    @Override
    public Collection<Predicate> removePredicates(Collection<String> selectedValues) {
        for (String name : selectedValues) {
            Predicate p = getPredicateByName(name);
            // Ranks shift down only when the removal actually happened. Unknown names are skipped.
            if (p != null && getPredicates().remove(p)) {
                adjustRankingRemove(p);
            }
        }
        return getPredicates();
    }
        
    /**
     * Removes the set of predicates from the predicate.
     */
    @Override
    public void removePredicatesById(Collection<String> predicateIds) {
        // Removing through the iterator keeps the loop valid. Ids are compared as decimal strings,
        // so id 42 matches "42".
        Iterator<Predicate> itr = getPredicates().iterator();
        while (itr.hasNext()) {
            Predicate p = itr.next();
            //loop through existing predicates
            if (predicateIds.contains(String.valueOf(p.getId()))) {
                //remove the predicate
                itr.remove();
                // The re-ranking pass only changes rank values, not membership, so the outer
                // iterator stays usable.
                adjustRankingRemove(p);
            }
        }
    }

    /**
     * Removes the predicate from the predicates.
     */
    @Override
    public boolean removePredicate(Predicate predicate) {
        if (predicate != null && getPredicates().remove(predicate)) {
            adjustRankingRemove(predicate);
            return true;
        }
        return false;
    }

    /**
     * Removes the predicate with the given id from the predicates.
     */
    @Override
    public boolean removePredicateById(String predicateId) {
        Predicate pred = getPredicateById(predicateId);
        // Returns false when no predicate has the id, because removePredicate rejects null.
        return removePredicate(pred);
    }

    /**
     * Gets the predicate with the given id if it exists.
     */
    @Override
    public Predicate getPredicateById(String predicateId) {
        // A non-numeric or null id throws NumberFormatException.
        long predId = Long.valueOf(predicateId);
        for (Predicate pred : getPredicates()) {
            //loop through existing predicates
            if (pred.getId() == predId) {
                return pred;
            }
        }
        return null;
    }
        
    /**
     * Adds the predicates to the predicate which aren't already in the
     * predicate.
     */
    @Override
    public Collection<Predicate> addPredicate(String newPredicates) {
        // The whole string becomes a single predicate name; it is not split. Empty input is
        // ignored.
        if (!StringUtility.isEmptyString(newPredicates)) {
            Predicate pred = new PredicateImpl(newPredicates);
            addPredicate(pred, true);
        }
        return getPredicates();
    }

    /**
     * Adds the predicates to the predicate which aren't already in the
     * predicate.
     */
    @Override
    public Collection<Predicate> addPredicate(Predicate predicate) {
        return addPredicate(predicate, true);
    }

    /**
     * Adds the predicates to the predicate which aren't already in the
     * predicate.
     */
    @Override
    public Collection<Predicate> addPredicate(String newPredicates, CustomType customType) {
        // Nothing is added unless both a name and a type are given.
        if (!StringUtility.isEmptyString(newPredicates) && customType != null) {
            Predicate pred = new PredicateImpl(newPredicates, customType);
            addPredicate(pred, true);
        }
        return getPredicates();
    }

    /**
     * Adds the predicates to the predicate which aren't already in the
     * predicate.
     * @param setRanking param that indicates if the ranking of the new
     * predicate should be increased as the members ranking is already set.
     */
    @Override
    public Collection<Predicate> addPredicate(Predicate predicate, boolean setRanking) {
        if (predicate != null) {
            // The caller's rank is kept and must be at least 1. Any other predicate already
            // holding that rank moves to the end. For example, with ranks 1, 2 and 3, adding a
            // predicate at rank 2 moves the old rank-2 predicate to rank 4.
            if (!setRanking) {
                int rank = predicate.getRankingNumber();
                if (rank < 1) {
                    throw new TelviRoBadStateArgumentException(logString(LogMessages.ILLEGAL_RN, new Object[]{predicate.getName()}));
                }
                for (Predicate currentPred : getPredicates()) {
                    if (currentPred.getRankingNumber() == rank && !currentPred.equals(predicate)) {
                        adjustRankingAdd(currentPred);
                    }
                }
                getPredicates().add(predicate);
            } else {
                // The predicate is added first, and then given the next rank after the current
                // highest.
                getPredicates().add(predicate);
                adjustRankingAdd(predicate);
            }
        }
        return getPredicates();
    }

    /**
     * Sets all the predicates to not be ranked
     */
    @Override
    public void unRankPredicates() {
        for (Predicate predicate : getPredicates()) {
            predicate.setRankingNumber(0);
        }
    }

    /**
     * When adding a predicate, set the new predicates ranking to be the
     * lowest if the event is a ranked one
     * 
     * @param pred the predicate to add
     */
    private void adjustRankingAdd(Predicate pred) {
        // Starting from 0 gives the first ranked predicate rank 1. Ranks of 0 or below never raise
        // the maximum.
        int lowestRank = 0;
        for (Predicate p : getPredicates()) {
            if (p.getRankingNumber() > lowestRank) {
                lowestRank = p.getRankingNumber();
            }
        }
        pred.setRankingNumber(lowestRank + 1);
    }

    /**
     * When removing a predicate, reorder the remaining predicates if the
     * event is a ranked one.
     * 
     * @param pred the predicate to remove
     */
    private void adjustRankingRemove(Predicate pred) {
        for (Predicate p : getPredicates()) {
            // Closes the gap left by the removed rank. For example, removing rank 2 from ranks 1,
            // 2, 3 and 4 leaves 1, 2 and 3.
            if (pred.getRankingNumber() > 0 && p.getRankingNumber() > pred.getRankingNumber()) {
                p.setRankingNumber(p.getRankingNumber() - 1);
            }
        }
    }
    
    /**
     * Creates a new empty predicate.
     */
    @Override
    public Predicate makePredicate() {
        return new PredicateImpl();
    }

    /**
     * Creates a new predicate copied from the given one.
     */
    @Override
    public Predicate makePredicate(Predicate predicate) {
        // Copies importance, name, rank, type and list values. The id and the getValues entries
        // are not copied.
        Predicate result = makePredicate();
        
        result.setImportant(predicate.isImportant());
        result.setName(predicate.getName());
        result.setRankingNumber(predicate.getRankingNumber());
        result.setType(predicate.getType_2());
        result.setModifiedListValues(predicate.getListValues());
        return result;
    }

    /**
     * Creates a new predicate with name and type.
     */
    @Override
    public Predicate makePredicate(String predicateValue, CustomType predicateType) {
        Predicate result = makePredicate();
        result.setName(predicateValue);
        result.setType(predicateType);
        return result;
    }

    /**
     * Creates a new predicate with name.
     */
    @Override
    public Predicate makePredicate(String predicateValue) {
        Predicate result = makePredicate();
        result.setName(predicateValue);
        return result;
    }
}
