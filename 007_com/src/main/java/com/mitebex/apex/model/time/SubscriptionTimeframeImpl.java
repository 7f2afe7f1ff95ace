/*
 * Models a subscription timeframe that adds a holidays flag and a web-update stamp to a timeframe,
 * can seed itself with one weekly repeating rule spanning a single day, and can hand out copies of
 * itself with new start and end dates. getTimeframeForRange relies on clone, which builds a fresh
 * instance and clones each rule and the date range, so the copy can take new dates without
 * touching the original. The static initializer fills STRINGS, which supplies the default name,
 * description and day list, and the join point used on the clone failure path.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jdom.Document;

public class SubscriptionTimeframeImpl extends TimeframeImpl implements SubscriptionTimeframe {
   private boolean includeHolidays;
   private Long webUpdated;

   private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
   /**
    * Filled once in the static block; entries 0 to 2 feed setDefaultTimeFrameForUser, and 3 and 4
    * give the class name and source name for the Factory.
    */
   private static final String[] STRINGS;

   // Decodes the string table and prepares the join point handed to the exception logging aspect.
   static {
      try {
         String[] strings = new String[5];
         strings[0] = decode(prepare(""));
         strings[1] = decode(prepare(""));
         strings[2] = decode(prepare(""));
         strings[3] = decode(prepare(""));
         strings[4] = decode(prepare(""));
         STRINGS = strings;
         Factory factory = new Factory(STRINGS[4], Class.forName(STRINGS[3]));
         ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
               factory.makeMethodSig("", decode(prepare("")), STRINGS[3], decode(prepare("")),
                     decode(prepare("")), "", decode(prepare(""))),
               62);
      } catch (Throwable thrown) {
         // rethrow always throws, so this throw never completes; it tells the compiler the block
         // ends here, which keeps the final fields definitely assigned and lets checked throwables
         // from Class.forName leave unwrapped, after which the JVM reports them as
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * Names the timeframe, takes the person's preferred zone, and adds one weekly pattern to the
    * inclusive rules whose window runs from midnight today to 24 hours later.
    */
   @Override
   public void setDefaultTimeFrameForUser(Person person) {
      Set inclusiveRules = this.getRules().getInclusiveRules();
      this.setName(STRINGS[2]);
      this.setTimeZone(person.getPreferredTimezone());
      RepeatingPattern pattern = new RepeatingPattern();
      pattern.setDescription(STRINGS[1]);
      pattern.setStringDayList(STRINGS[0]);
      pattern.setFrequency(ScheduleFrequency.WEEKLY);
      // Calendar.getInstance uses the JVM default zone, not the person's zone set above, so
      // midnight here is the server's midnight.
      Calendar calendar = Calendar.getInstance();
      // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; a call at 15:42:07.310
      // truncates to 00:00:00.000 of that day, and the add below moves the end to the next
      // midnight on an ordinary day.
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      pattern.setInitialStartDate(new Date(calendar.getTime().getTime()));
      calendar.add(11, 24);
      pattern.setInitialEndDate(new Date(calendar.getTime().getTime()));
      inclusiveRules.add(pattern);
   }

   /**
    * Returns the first inclusive rule in the set's iteration order; an empty set makes next()
    * throw NoSuchElementException.
    */
   @Override
   public DateRule getRule() {
      return this.getRules().getInclusiveRules().iterator().next();
   }

   @Override
   public boolean getIncludeHolidays() {
      return this.includeHolidays;
   }

   @Override
   public void setIncludeHolidays(boolean includeHolidays) {
      this.includeHolidays = includeHolidays;
   }

   @Override
   public TimeframeImpl getTimeframeForRange(Date startDate, Date endDate) {
      try {
         TimeframeImpl timeframe = (TimeframeImpl)this.clone();
         timeframe.setStartDate(startDate);
         timeframe.setEndDate(endDate);
         return timeframe;
      } catch (CloneNotSupportedException e) {
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
         this.logError(LogMessages.UNABLE_TO_CLONE_ERROR);
         throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_TIMEF_CLO));
      }
   }

   @Override
   public String toXML() {
      return JDOMUtility.getXMLOutputter(false).outputString(this.toDocument());
   }

   @Override
   public Document toDocument() {
      return super.toDocument();
   }

   /**
    * Builds a new instance instead of calling Object.clone, deep-cloning every included and
    * excluded rule and the date range, while the time zone and stamp are shared by reference.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      int flowFlag = DateRuleImpl.z;
      SubscriptionTimeframeImpl copy = new SubscriptionTimeframeImpl();
      copy.setIncludeHolidays(this.includeHolidays);
      copy.setWebUpdated(this.webUpdated);
      if (this.getIncludedRules() != null) {
         Iterator iterator = this.getIncludedRules().iterator();
         // A set flag takes the first rule without asking hasNext first.
         boolean first = flowFlag != 0;
         while (first || iterator.hasNext()) {
            first = false;
            copy.addIncludeRule((DateRule)((DateRule)iterator.next()).clone());
         }
      }

      if (this.getExcludedRules() != null) {
         Iterator iterator = this.getExcludedRules().iterator();
         boolean first = flowFlag != 0;
         while (first || iterator.hasNext()) {
            first = false;
            copy.addExcludeRule((DateRule)((DateRule)iterator.next()).clone());
         }
      }

      copy.setDateRange((DateRange)this.getDateRange().clone());
      copy.setTimeZone(this.getTimeZone());
      return copy;
   }

   @Override
   public Long getWebUpdated() {
      return this.webUpdated;
   }

   @Override
   public void setWebUpdated(Long webUpdated) {
      this.webUpdated = webUpdated;
   }

   /**
    * Single-character inputs get one extra XOR before decode; other lengths pass through
    * unchanged.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 0xe);
      }

      return chars;
   }

   /**
    * XORs each character in place with one of five keys picked by index mod 5, then interns the
    * result so equal strings share one instance.
    */
   private static String decode(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 10;
               break;
            case 1:
               key = 6;
               break;
            case 2:
               key = 125;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 14;
               break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }

   /**
    * The unchecked cast to the inferred type lets a checked throwable escape without a throws
    * clause at the call site; the RuntimeException return type only lets callers write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
