/*
 * A vacation replacement tied to one coverage group.
 */
package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.model.time.Group;

public interface CoverageVacationReplacement extends VacationReplacement {
    Group getCoverage();
    void setCoverage(Group coverage);
}
