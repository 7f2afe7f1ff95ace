/*
 * Declares the storage operations for vacation replacements: saving, deleting by object or by
 * String identity, loading by numeric id, listing global and coverage replacements, checking for
 * an existing one within an organization, and producing the next replacement name.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;

import java.util.Collection;

public interface ReplacementService {

    public void saveOrUpdateVacationReplacement(VacationReplacement vacationReplacement);

    public void deleteVacationReplacement(VacationReplacement vacationReplacement);

    public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements();

    public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements();

    public void deleteVacationReplacement(String replacementIdentity);

	/**
	 * The name is derived from three strings, the organization name, the person name and a base
	 * name, all passed in.
	 */
	public String getNextVacationReplacementName(final String organizationName, final String personName, final String baseName);

    public VacationReplacement getVacationReplacmentsById( long id);
    
    public boolean checkIfReplacementExists(VacationReplacement replacement, Long organizationId );
}
