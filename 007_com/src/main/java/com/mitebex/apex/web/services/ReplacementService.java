/*
 * Extends the shared replacement service with one call that stores a temporary replacement and
 * returns it.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.vacationReplacements.VacationReplacement;

public interface ReplacementService extends com.mitebex.apex.services.view.ReplacementService {
	public VacationReplacement addTemoraryReplacement(VacationReplacement vacationReplacement);
}
