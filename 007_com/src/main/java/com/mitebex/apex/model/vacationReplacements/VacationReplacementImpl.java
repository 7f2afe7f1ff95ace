/*
 * Base for vacation replacements: holds who is away, who covers and for which date range, and
 * decides whether the replacement is active on a date or over a range by asking that range.
 * Natural order sorts by name in reverse, while getPeriodComparator orders by period. The public
 * static flag is shared by every instance and subclass; registerMyEquates reads it and
 * CoverageVacationReplacementImpl's constructor writes it.
 */
package com.mitebex.apex.model.vacationReplacements;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class VacationReplacementImpl extends TelviRoObject implements VacationReplacement, Comparable {
   protected long id;
   protected String name;
   protected Person vacationer;
   protected Person replacement;
   protected DateRange replacementPeriod;
   private Long webUpdated;
   public static boolean flag = false;

   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
   }

   @Override
   public String getName() {
      return this.name;
   }

   /**
    * Null is ignored, so a name once set cannot be cleared through this setter.
    */
   @Override
   public void setName(String name) {
      if (name != null) {
         this.name = name;
      }

   }

   @Override
   public Person getVacationer() {
      return this.vacationer;
   }

   @Override
   public void setVacationer(Person vacationer) {
      this.vacationer = vacationer;
   }

   @Override
   public Person getReplacement() {
      return this.replacement;
   }

   @Override
   public void setReplacement(Person replacement) {
      this.replacement = replacement;
   }

   /**
    * Lazily creates an empty DateRangeImpl, so this never returns null and both isActive methods
    * and the register lists can use it directly.
    */
   @Override
   public DateRange getReplacementPeriod() {
      if (this.replacementPeriod == null) {
         this.replacementPeriod = new DateRangeImpl();
      }

      return this.replacementPeriod;
   }

   public void setReplacementPeriod(DateRange replacementPeriod) {
      this.replacementPeriod = replacementPeriod;
   }

   @Override
   public boolean isActive(Date date) {
      return this.getReplacementPeriod().inRange(date);
   }

   @Override
   public boolean isActive(DateRange range) {
      return this.getReplacementPeriod().overlaps(range);
   }

   /**
    * Compares the other name to this one, which reverses the order: with this "Ann" and other
    * "Bob" the result is positive, so Ann sorts after Bob; a null name or an argument of another
    * class throws.
    */
   @Override
   public int compareTo(Object other) {
      return ((VacationReplacementImpl)other).getName().compareTo(this.getName());
   }

   public List<Object> registerRequired() {
      return this.createRequiredList(new Object[]{this.getName(), this.getReplacementPeriod()});
   }

   /**
    * flag is read before the list is built, and when it is set, TelviRoObject.z is inverted
    * afterwards.
    */
   @Override
   public List<Object> registerMyEquates() {
      boolean flagValue = flag;
      List equates = this.createEquatesList(new Object[]{this.getName(), this.getReplacement(), this.getReplacementPeriod(), this.getVacationer()});
      if (flagValue) {
         TelviRoObject.z = !TelviRoObject.z;
      }

      return equates;
   }

   @Override
   public Long getWebUpdated() {
      return this.webUpdated;
   }

   @Override
   public void setWebUpdated(Long webUpdated) {
      this.webUpdated = webUpdated;
   }

   public static Comparator<VacationReplacement> getPeriodComparator() {
      return new VacationReplacementPeriodComparator();
   }

   /**
    * Orders by DateRange.compareTo on the two periods; a null on either side throws
    * ClassCastException with the message from LogProxy.logString rather than a
    * NullPointerException.
    */
   public static class VacationReplacementPeriodComparator implements Comparator<VacationReplacement> {
      @Override
      public int compare(VacationReplacement first, VacationReplacement second) {
         int result;
         if (first != null && second != null) {
            result = first.getReplacementPeriod().compareTo(second.getReplacementPeriod());
         } else {
            throw new ClassCastException((new LogProxy(VacationReplacementPeriodComparator.class)).logString(LogMessages.INVALID_VACR_NULL_COMPARE));
         }

         return result;
      }
   }
}
