/*
 * Vacation replacement of the coverage kind that holds the Group it covers; its type is fixed at
 * COVERAGE, and it can be built from a global replacement.
 */
package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.time.Group;

public class CoverageVacationReplacementImpl extends VacationReplacementImpl implements CoverageVacationReplacement {

   private Group coverage;

   public CoverageVacationReplacementImpl() {
      super();
   }

   /**
    * Copies name, replacement and period from the global one; vacationer and coverage stay unset,
    * and a null name is skipped by setName's guard.
    */
   public CoverageVacationReplacementImpl(GlobalVacationReplacement global) {
      super();
      boolean flagValue = VacationReplacementImpl.flag;
      this.setName(global.getName());
      this.setReplacement(global.getReplacement());
      this.setReplacementPeriod(global.getReplacementPeriod());
      // When TelviRoObject.z is set, flag becomes the inverse of the value read above;
      // registerMyEquates inverts z whenever flag is set, so these two statics drive each other.
      if (TelviRoObject.z) {
         VacationReplacementImpl.flag = !flagValue;
      }
   }

   @Override
   public Group getCoverage() {
      return this.coverage;
   }

   @Override
   public void setCoverage(Group coverage) {
      this.coverage = coverage;
   }

   @Override
   public VacationReplacementCategory getType() {
      return VacationReplacementCategory.COVERAGE;
   }

   /**
    * Stores nothing because getType is constant; any other category, null included, throws.
    */
   @Override
   public void setType(VacationReplacementCategory category) {
      if (category != VacationReplacementCategory.COVERAGE) {
         throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_NCOV_VACR));
      }
   }
}
