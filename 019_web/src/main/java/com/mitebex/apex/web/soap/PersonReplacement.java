/*
 * Works out who covers a person over a date range within a group. It first follows coverage
 * replacements whose coverage id matches the group, then follows global replacements for any time
 * still uncovered. Both searches recurse down chains of replacements and share three things: the
 * result list, a collection of uncovered date ranges from which each accepted replacement period
 * is subtracted, and a chain set holding the persons on the current path, so that a replacement
 * already on that path is skipped. The person is appended when nobody replaced them or when some
 * time stays uncovered.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PersonReplacement {

    /**
     * Returns the people to contact instead of person, in the order they were found. Example: for
     * days 1-10, a coverage replacement R for days 1-5 who has no replacement of their own is
     * added, and days 1-5 are subtracted. Days 6-10 go to the global search, and if person has no
     * matching global replacement the result is [R, person].
     */
    public static List<Person> findReplacement(long groupId, Person person, DateRange dateRange) {
        List<Person> replacements = new ArrayList<Person>();
        DateRangeCollection remainingDateRanges = new DateRangeCollection();
        remainingDateRanges.addDateRange(dateRange);
        // The persons whose replacements are being followed: a replacement among them is skipped.
        Set<Person> chain = new HashSet<Person>();
        findCoverageReplacement(groupId, person, dateRange, replacements, remainingDateRanges, chain);
        // Global replacements are tried only for time the coverage search left open.
        if (!remainingDateRanges.getAllDateRanges().isEmpty()) {
            // The global search subtracts from this separate collection, so the loop below can
            // walk the ranges left by the coverage search while those ranges stay unchanged.
            DateRangeCollection globalRemainingDateRanges = new DateRangeCollection();
            globalRemainingDateRanges.addAllRanges(remainingDateRanges);
            for (DateRange range : remainingDateRanges.getAllDateRanges()) {
                findGlobalReplacement(groupId, person, range, replacements, globalRemainingDateRanges, chain);
            }
            // The remaining ranges are cleared only when the global replacements covered all of
            // the open time, which keeps person out of the result below.
            if (globalRemainingDateRanges.getAllDateRanges().isEmpty()) {
                remainingDateRanges.getAllDateRanges().clear();
            }
        }
        if (replacements.isEmpty() || !remainingDateRanges.getAllDateRanges().isEmpty()) {
        // this checks to see if a replacement was made, or to see if there is still an outstanding chunk of time, and if so, accommodates that by adding the current person back in...
            replacements.add(person);
        }
        return replacements;
    }

    /**
     * Walks person's coverage replacements for groupId that overlap dateRange, recursing into each
     * replacement with the same full dateRange. If a replacement's own search returns that
     * replacement (the end of a chain), its period is subtracted, it is added, and it is returned
     * at once. Otherwise all entries are processed and person is returned. A null dateRange
     * returns person and leaves the lists as they are.
     */
    private static Person findCoverageReplacement(long groupId, Person person, DateRange dateRange, List<Person> replacements, DateRangeCollection remainingDateRanges, Set<Person> chain) {
        if (dateRange == null) {
            return person;
        }
        Set<CoverageVacationReplacement> coverageReplacements = person.getCoverageVacationReplacements();
        for (CoverageVacationReplacement coverageReplacement : coverageReplacements) {
            if (groupId == coverageReplacement.getCoverage().getId()) {
                // When the period has no start date, no intersection is taken and the check below
                // sees this fresh DateRangeImpl.
                DateRange checkDateRange = new DateRangeImpl();
                if (coverageReplacement.getReplacementPeriod().getStartDate() != null) {
                    checkDateRange = dateRange.intersection(coverageReplacement.getReplacementPeriod());
                }
                // The replacement must overlap the range and must not be on the current path,
                // which stops loops such as A to B and back to A.
                if (checkDateRange.getStartDate() != null && !chain.contains(coverageReplacement.getReplacement())) {
                    Person replacement = coverageReplacement.getReplacement();
                    // person stays in the chain only during the recursive call, so the same person
                    // can still be reached through another branch.
                    chain.add(person);
                    Person reReplacement = findCoverageReplacement(groupId, replacement, dateRange, replacements, remainingDateRanges, chain);
                    chain.remove(person);
                    if (reReplacement == replacement) {
                        adjustRemainingDateRange(remainingDateRanges, coverageReplacement.getReplacementPeriod());
                        replacements.add(replacement);
                        return replacement;
                    } else {
                        // A deeper replacement ended the chain, and this intermediate one is still
                        // listed if its period overlaps some uncovered range by a positive
                        // duration. Example: with A to B for days 1-5 and B to C for days 1-3, C
                        // is added and days 1-3 are subtracted. Days 4-5 then remain inside B's
                        // period, so B is added too.
                        if (!remainingDateRanges.getAllDateRanges().isEmpty()) {
                            for (DateRange range : remainingDateRanges.getAllDateRanges()) {
                                DateRange rcheckDateRange = range.intersection(coverageReplacement.getReplacementPeriod());
                                if (rcheckDateRange.getStartDate() != null && rcheckDateRange.getDuration() > 0)  {
                                    // the replacement still covers part of the remaining time
                                    replacements.add(replacement);
                                    break;
                                }
                            }
                        }
                    }
                    // Subtracting here, after the check above, shrinks the uncovered time that
                    // later entries see.
                    adjustRemainingDateRange(remainingDateRanges, coverageReplacement.getReplacementPeriod());
                }
            }
        }
        return person;
    }

    /**
     * Does the same walk as findCoverageReplacement over global replacements, with no group filter
     * and no null check on dateRange; groupId is only passed on to the recursive calls.
     */
    private static Person findGlobalReplacement(long groupId, Person person, DateRange dateRange, List<Person> replacements, DateRangeCollection remainingDateRanges, Set<Person> chain) {
        Set<GlobalVacationReplacement> globalReplacements = person.getGlobalVacationReplacements();
        for (GlobalVacationReplacement globalReplacement : globalReplacements) {
            DateRange checkDateRange = new DateRangeImpl();
            if (globalReplacement.getReplacementPeriod().getStartDate() != null) {
                checkDateRange = dateRange.intersection(globalReplacement.getReplacementPeriod());
            }
            if (checkDateRange.getStartDate() != null && !chain.contains(globalReplacement.getReplacement())) {
                Person replacement = globalReplacement.getReplacement();
                chain.add(person);
                Person reReplacement = findGlobalReplacement(groupId, replacement, dateRange, replacements, remainingDateRanges, chain);
                chain.remove(person);
                if (reReplacement == replacement) {
                    adjustRemainingDateRange(remainingDateRanges, globalReplacement.getReplacementPeriod());
                    replacements.add(replacement);
                    return replacement;
            } else {
                        if (!remainingDateRanges.getAllDateRanges().isEmpty()) {
                            for (DateRange range : remainingDateRanges.getAllDateRanges()) {
                                DateRange rcheckDateRange = range.intersection(globalReplacement.getReplacementPeriod());
                                if (rcheckDateRange.getStartDate() != null && rcheckDateRange.getDuration() > 0)  {
                                // the replacement still covers part of the remaining time
                                    replacements.add(replacement);
                                    break;
                                }
                            }
                        }
                    }
                    adjustRemainingDateRange(remainingDateRanges, globalReplacement.getReplacementPeriod());
                }
            }
        return person;
    }

    /**
     * Loops over a copy because the loop removes and adds ranges in remainingDateRanges. Each
     * range is replaced by whatever pieces range.subtract returns, which may be none when the
     * period covers the whole range.
     */
    private static void adjustRemainingDateRange(DateRangeCollection remainingDateRanges, DateRange replacementPeriod) {
        List<DateRange> ranges = new ArrayList<DateRange>(remainingDateRanges.getAllDateRanges());
        for (DateRange range : ranges) {
            remainingDateRanges.removeDateRange(range);
            Collection<DateRange> result = range.subtract(replacementPeriod);
            for (DateRange resultRange : result) {
                remainingDateRanges.addDateRange(resultRange);
            }
        }
    }
}
