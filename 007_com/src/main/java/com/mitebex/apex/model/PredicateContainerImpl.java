/*
 * Holds a mutable collection of predicates and keeps their ranking numbers consistent as
 * predicates are added and removed. Lookups by id or name are linear scans over the lazily created
 * backing collection, and names are matched ignoring case. Adding with ranking adjustment puts the
 * predicate at the highest rank plus one. Adding without it keeps the caller's rank and pushes any
 * clashing predicate to the end. Each successful removal shifts higher ranks down by one,
 * setModifiedPredicates merges an incoming set by dropping, syncing and adding, and the
 * makePredicate methods build detached PredicateImpl objects without inserting them.
 */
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
 * Implementation of {@link PredicateContainer}.
 */
public abstract class PredicateContainerImpl extends TelviRoModelObject implements PredicateContainer {

    /**
     * Backing collection, created on first read as a TreeSet, so with that default set ordering
     * and duplicate detection follow Predicate.compareTo. setPredicates can replace it with any
     * collection, which the other methods then modify in place.
     */
    private Collection<Predicate> predicates;

    protected PredicateContainerImpl() {
        super();
    }

    public Collection<Predicate> getPredicates() {
        if (this.predicates == null) setPredicates(new TreeSet<Predicate>());
        return this.predicates;
    }

    public Collection<Predicate> getSortedPredicates() {
        // Returns a new TreeSet copy, so callers can change it without touching the stored
        // collection.
        return new TreeSet<Predicate>(getPredicates());
    }

    /**
     * {@inheritDoc}
     */
    public List<Predicate> getOrderedImportantPredicates() {
        // Read in the ranked predicates.
        List<Predicate> predicates = new ArrayList<Predicate>(getRankedPredicates());
        // Sort from 1,2,...
        Collections.sort(predicates, new Comparator<Predicate>() {

            @Override
            public int compare(Predicate o1, Predicate o2) {
                // Reduces the ranking difference to -1, 0 or 1: for ranks 3 and 1 the difference 2
                // becomes 2/2 = 1, so lower ranks sort first.
                int result = o1.getRankingNumber() - o2.getRankingNumber();
                if (result == 0) return 0;
                else return result / Math.abs(result);
            }

        });
        // Predicates sharing a ranking number keep whatever order the HashSet produced, since the
        // sort is stable but its input order is not fixed.
        return predicates;
    }

    public List<Predicate> getPredicatesOrderedByRanking() {
        // Unlike getOrderedImportantPredicates this sorts every predicate, so unranked ones with
        // rank 0 land first. Ties keep the backing collection's iteration order because
        // Collections.sort is stable.
        List<Predicate> allPredicates = new ArrayList<Predicate>(getPredicates());
        Collections.sort(allPredicates, new Comparator<Predicate>() {

            @Override
            public int compare(Predicate o1, Predicate o2) {
                int result = o1.getRankingNumber() - o2.getRankingNumber();
                if (result == 0) return 0;
                else return result / Math.abs(result);
            }
        });

        return allPredicates;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Predicate> getRankedPredicates() {
        // Membership is decided by isRanked, which PredicateImpl ties to the important flag rather
        // than to a nonzero ranking number.
        Collection<Predicate> rankedPreds = new HashSet<Predicate>();
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate predicate = it.next();
            if (predicate.isRanked()) rankedPreds.add(predicate);
        }
        return rankedPreds;
    }

    public boolean hasPredicates() {
        return !getPredicates().isEmpty();
    }

    public boolean hasPredicate(String name) {
        // Wraps the name in a PredicateImpl only to reuse the name comparison below; the wrapper's
        // setName still runs its length check.
        return hasPredicate(new PredicateImpl(name));
    }

    public boolean hasPredicate(Predicate pred) {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            // Names match ignoring case, so "Color" finds "COLOR"; the scan stops at the first
            // hit.
            if (it.next().getName().equalsIgnoreCase(pred.getName())) return true;
        }
        return false;
    }

    public Predicate getPredicate(long id) {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            // A new PredicateImpl keeps id 0 until setId is called, so asking for id 0 returns the
            // first unsaved predicate in iteration order.
            if (pred.getId() == id) return pred;
        }
        return null;
    }

    public Predicate getPredicateByName(String name) {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            if (pred.getName().equalsIgnoreCase(name)) return pred;
        }
        return null;
    }

    public void setPredicates(Collection<Predicate> predicates) {
        this.predicates = predicates;
    }

    /**
     * Stored predicates not equal to any incoming one are dropped first, so the matching loop only
     * sees survivors. Each incoming predicate then either syncs its equal stored counterpart or is
     * added as is. Ranking numbers arrive through sync and are not renumbered here.
     */
    public void setModifiedPredicates(Collection<Predicate> incomingPredicates) {

        // Kill all the predicates which have been removed.
        getPredicates().retainAll(incomingPredicates);
        // now lets add the list in, which adds are new, and syncs the ones we
        // have.
        for (Iterator<Predicate> it = incomingPredicates.iterator(); it.hasNext();) {
            Predicate toSync = it.next();
            boolean found = false;
            // The found flag ends the inner scan at the first equal predicate, so sync runs at
            // most once per incoming item.
            for (Iterator<Predicate> it2 = getPredicates().iterator(); !found && it2.hasNext();) {
                Predicate original = it2.next();
                if (original.equals(toSync)) {
                    found = true;
                    original.sync(toSync);
                }
            }
            if (!found) {
                getPredicates().add(toSync);
            }
        }

    }

    public Collection<Predicate> removePredicates(Collection<String> predicatesToRemove) {
        for (Iterator<String> it = predicatesToRemove.iterator(); it.hasNext();) {
            // Names are looked up ignoring case, and a name with no match is skipped silently.
            Predicate pred = getPredicateByName(it.next());

            if (pred != null && getPredicates().remove(pred)) {
                // Renumbering runs only after a successful remove, so the removed predicate is no
                // longer among those being shifted.
                adjustRankingRemove(pred);
            }
        }
        // Returns the live backing collection, not a copy.
        return getPredicates();
    }

    public void removePredicatesById(Collection<String> predicatesToRemove) {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            // Ids are compared as decimal strings, so "42" matches id 42 but "042" does not.
            if (predicatesToRemove.contains(String.valueOf(pred.getId()))) {
                // Remove through the iterator to keep the iteration valid.
                it.remove();
                adjustRankingRemove(pred);
            }
        }
    }

    public boolean removePredicate(Predicate pred) {
        if (pred != null && getPredicates().remove(pred)) {
            adjustRankingRemove(pred);
            return true;
        }
        return false;
    }

    public boolean removePredicateById(String predicateId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id. An id with no match
        // yields null, which removePredicate turns into false.
        Predicate pred = getPredicateById(predicateId);
        return removePredicate(pred);
    }

    public Predicate getPredicateById(String predicateId) {

        long uid = Long.valueOf(predicateId).longValue();
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            if (pred.getId() == uid) {
                return pred;
            }
        }
        return null;
    }

    public Collection<Predicate> addPredicate(String name) {
        // Names that StringUtility.isEmptyString accepts are ignored, and the collection comes
        // back unchanged.
        if (!StringUtility.isEmptyString(name)) {
            addPredicate(new PredicateImpl(name), true);
        }
        return getPredicates();
    }

    public Collection<Predicate> addPredicate(Predicate pred) {
        return addPredicate(pred, true);
    }

    public Collection<Predicate> addPredicate(String name, CustomType type) {
        if (!StringUtility.isEmptyString(name) && type != null) {
            addPredicate(new PredicateImpl(name, type), true);
        }
        return getPredicates();
    }

    public Collection<Predicate> addPredicate(Predicate pred, boolean adjustRanking) {
        if (pred != null) {
            // The predicate is added before the maximum is scanned, so its own previous rank
            // counts. With existing ranks 1 and 2, an incoming rank 0 becomes 3, and an incoming
            // rank 5 would become 6. If an equal predicate was already present, add has no effect
            // but the passed object is still renumbered.
            if (adjustRanking) {
                getPredicates().add(pred);
                adjustRankingAdd(pred);
            } else {

                // Keeps the caller's rank, which must be 1 or more; any other predicate already
                // holding that rank is moved to the end. With A=1 and B=2, adding C at rank 1
                // moves A to 3, leaving C=1, B=2, A=3.
                int rnk = pred.getRankingNumber();
                if (rnk < 1) throw new TelviRoBadStateArgumentException(logString(LogMessages.ILLEGAL_RN, new Object[] { pred.getName() }));

                for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
                    Predicate preds = it.next();

                    if (preds.getRankingNumber() == rnk && !preds.equals(pred)) {
                        adjustRankingAdd(preds);
                    }

                }

                getPredicates().add(pred);
            }
        }
        return getPredicates();
    }

    public void unRankPredicates() {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            // Clears every ranking number to 0 but leaves the important flag, so
            // getRankedPredicates still returns the same predicates.
            pred.setRankingNumber(0);

        }
    }

    /**
     * Assigns the highest rank among stored predicates plus one; when none has a rank above 0 the
     * result is 1.
     */
    private void adjustRankingAdd(Predicate addPred) {

        // Find the max ranking number by comparing them
        int mxRank = 0;
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            Predicate pred = it.next();
            if (pred.getRankingNumber() > mxRank) {
                mxRank = pred.getRankingNumber();
            }
        }

        // Assign the mxRank + 1

        addPred.setRankingNumber(mxRank + 1);
    }

    private void adjustRankingRemove(Predicate removePred) {
        for (Iterator<Predicate> it = getPredicates().iterator(); it.hasNext();) {
            // Only a ranked removal (rank above 0) closes the gap: with ranks 1, 2, 3 and rank 2
            // removed, 3 becomes 2 and 1 stays.
            Predicate pred = it.next();
            // if the rank is greater than removing we need to move it up
            // 1.
            if (removePred.getRankingNumber() > 0 && pred.getRankingNumber() > removePred.getRankingNumber()) pred.setRankingNumber(pred.getRankingNumber() - 1);
        }
    }

    // Convenience methods to create Predicates of various types
    public Predicate makePredicate() {
        return new PredicateImpl();
    }

    public Predicate makePredicate(Predicate pred) {
        // The copy gets no id, so it counts as new. Its list-value set receives the same
        // PredicateListValue objects as the source through setModifiedListValues, not fresh ones.
        Predicate npred = makePredicate();
        npred.setImportant(pred.isImportant());
        npred.setName(pred.getName());
        npred.setRankingNumber(pred.getRankingNumber());
        npred.setType(pred.getType());
        npred.setModifiedListValues(pred.getListValues());
        return npred;
    }

    public Predicate makePredicate(String predName, CustomType predType) {
        Predicate pred = makePredicate();
        pred.setName(predName);
        pred.setType(predType);
        return pred;
    }

    public Predicate makePredicate(String predName) {
        Predicate pred = makePredicate();
        pred.setName(predName);
        return pred;
    }
}
