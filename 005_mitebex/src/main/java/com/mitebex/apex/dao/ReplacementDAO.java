/*
 * Stores, deletes and looks up vacation replacements, with the global and coverage kinds listed
 * separately, and supports lookup by name or id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;

import java.util.Collection;

public interface ReplacementDAO {

    void saveOrUpdateVacationReplacement(VacationReplacement replacement);
    /**
     * Deletes by entity; the overload below deletes by String id.
     */
    void deleteVacationReplacement(VacationReplacement replacement);
    // GETTERS
    Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements();
    Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements();
    //DELETE
    void deleteVacationReplacement(String replacementId);
    // Check Functions
    VacationReplacement getVacationReplacementByName(String name);
    VacationReplacement getVacationReplacmentsById(long id);
    /**
     * Takes the new replacement and a boxed Long id of an existing one.
     */
    boolean checkIfReplacementExists(VacationReplacement newReplacement, Long replacementId);
}
