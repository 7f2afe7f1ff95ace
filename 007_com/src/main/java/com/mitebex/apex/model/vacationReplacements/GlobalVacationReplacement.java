/*
 * A vacation replacement marker that adds nothing to its parent type.
 */
package com.mitebex.apex.model.vacationReplacements;

public interface GlobalVacationReplacement extends VacationReplacement {
}
