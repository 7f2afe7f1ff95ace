/*
 * Merges and subtracts sets of date ranges by working on their millisecond times. Both operations
 * first drop null ranges and ranges with a null start or end. They then coalesce: sort by start
 * and end, and fold overlapping or touching ranges into one. Subtraction walks each input range
 * past the coalesced cuts in order and emits the uncovered pieces. Every result range is a new
 * DateRangeImpl made by copy, so the inputs are only read.
 */
package com.mitebex.apex.model.time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The date range normalizer. It keeps no state, so one instance is shared.
 */
public final class DateRangeNormalizerImpl implements DateRangeNormalizer {

    /**
     * Created once with the class; the private constructor stops other instances.
     */
    private static final DateRangeNormalizerImpl INSTANCE = new DateRangeNormalizerImpl();

    /** Orders ranges by start, then by end. */
    private static final Comparator<DateRange> BY_START_THEN_END = new Comparator<DateRange>() {
        @Override
        public int compare(DateRange r1, DateRange r2) {
            int result = r1.getStartDate().compareTo(r2.getStartDate());
            return result != 0 ? result : r1.getEndDate().compareTo(r2.getEndDate());
        }
    };

    private DateRangeNormalizerImpl() {
    }

    public static DateRangeNormalizer getInstance() {
        return INSTANCE;
    }

    @Override
    public SortedSet<DateRange> addDateRanges(Set<DateRange> ranges, Set<DateRange> moreRanges) {
        // Null sets and invalid ranges are skipped, so two null arguments give an empty set.
        List<DateRange> all = new ArrayList<DateRange>();
        addValid(all, ranges);
        addValid(all, moreRanges);
        return new TreeSet<DateRange>(coalesce(all));
    }

    @Override
    public SortedSet<DateRange> subtractDateRanges(Set<DateRange> ranges, Set<DateRange> rangesToSubtract) {
        SortedSet<DateRange> result = new TreeSet<DateRange>();
        if (ranges == null) {
            return result;
        }
        List<DateRange> cuts = new ArrayList<DateRange>();
        addValid(cuts, rangesToSubtract);
        // Coalescing sorts the cuts by start, which the loop below relies on so that start only
        // moves forward.
        cuts = coalesce(cuts);

        for (DateRange range : ranges) {
            if (range == null || range.getStartDate() == null || range.getEndDate() == null) {
                continue;
            }
            long start = range.getStartDate().getTime();
            long end = range.getEndDate().getTime();
            boolean cut = false;
            for (DateRange c : cuts) {
                long cutStart = c.getStartDate().getTime();
                long cutEnd = c.getEndDate().getTime();
                // Also skips cuts of zero length; a cut that only touches the range, such as 20 to
                // 25 against 10 to 20, is skipped too.
                if (cutEnd <= start || cutStart >= end || cutStart == cutEnd) {
                    continue; // no common time
                }
                cut = true;
                // Example: range 10 to 20 with cuts 12 to 14 and 18 to 25. The first cut emits 10
                // to 12 and moves start to 14; the second emits 14 to 18 and moves start to 25,
                // which ends the loop with nothing left.
                if (cutStart > start) {
                    result.add(copy(range, start, cutStart));
                }
                start = Math.max(start, cutEnd);
                if (start >= end) {
                    break;
                }
            }
            // An uncut range is copied whole; a cut one keeps only the tail after the last cut, if
            // any remains.
            if (!cut) {
                result.add(copy(range, start, end));
            } else if (start < end) {
                result.add(copy(range, start, end));
            }
        }
        return result;
    }

    private static void addValid(Collection<DateRange> target, Collection<DateRange> source) {
        if (source == null) {
            return;
        }
        for (DateRange range : source) {
            // Filtering here means coalesce and the subtract loop can call getTime without null
            // checks.
            if (range != null && range.getStartDate() != null && range.getEndDate() != null) {
                target.add(range);
            }
        }
    }

    /**
     * Merges ranges that overlap or touch; the results are new ranges.
     */
    private static List<DateRange> coalesce(List<DateRange> ranges) {
        List<DateRange> sorted = new ArrayList<DateRange>(ranges);
        Collections.sort(sorted, BY_START_THEN_END);
        List<DateRange> result = new ArrayList<DateRange>();
        DateRange first = null;
        long start = 0;
        long end = 0;
        for (DateRange range : sorted) {
            long s = range.getStartDate().getTime();
            long e = range.getEndDate().getTime();
            // Touching counts as overlap: 1 to 3 then 3 to 5 gives 1 to 5, and 2 to 4 after 1 to 5
            // leaves 1 to 5 unchanged.
            if (first != null && s <= end) {
                end = Math.max(end, e);
                continue;
            }
            // first is null only before the first range, so this closes the previous group before
            // a new one starts.
            if (first != null) {
                result.add(copy(first, start, end));
            }
            first = range;
            start = s;
            end = e;
        }
        if (first != null) {
            result.add(copy(first, start, end));
        }
        return result;
    }

    /**
     * A new range from start to end that keeps the gap flag of the given range.
     */
    private static DateRange copy(DateRange model, long start, long end) {
        DateRange range = new DateRangeImpl();
        range.setStartDate(new Date(start));
        range.setEndDate(new Date(end));
        // A merged range takes the gap flag of the first range of its group, the earliest by start
        // and then by end.
        range.setIsGapRange(model.isGapRange());
        return range;
    }
}
