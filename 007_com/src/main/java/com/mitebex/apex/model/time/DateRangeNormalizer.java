package com.mitebex.apex.model.time;

import java.util.Set;
import java.util.SortedSet;

/**
 * Combines sets of date ranges. The given sets are left unchanged; the results are new sets of new
 * ranges.
 */
public interface DateRangeNormalizer {

    /**
     * The union of the two sets, coalesced: ranges that overlap or touch are merged into one.
     *
     * @param ranges the first set, may be null
     * @param moreRanges the second set, may be null (then the first set alone is coalesced)
     */
    SortedSet<DateRange> addDateRanges(Set<DateRange> ranges, Set<DateRange> moreRanges);

    /**
     * The parts of the ranges of the first set that no range of the second set covers. Ranges of
     * the first set are cut, not merged with each other; pieces of zero length are dropped.
     *
     * @param ranges the ranges to subtract from, may be null
     * @param rangesToSubtract the ranges to take away, may be null
     */
    SortedSet<DateRange> subtractDateRanges(Set<DateRange> ranges, Set<DateRange> rangesToSubtract);
}
