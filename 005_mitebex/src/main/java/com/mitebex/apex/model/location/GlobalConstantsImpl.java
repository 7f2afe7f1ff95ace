/*
 * Holds a named global constant with a value and a description, checking the length of each text
 * on its setter and storing the name upper-cased. Two nested comparators sort constants by name or
 * by value, both ignoring case, and the static factories return a new comparator on each call.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class GlobalConstantsImpl
    extends TelviRoAuditableModelObject
    implements GlobalConstants {

  private long id;
  private String name;
  private String value;
  private String description;

/* Accessors/Mutators
   ------------------------------------------------------------------------ */

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    checkLength("Name", name, null, 100);
    // Names are stored upper-cased, so setting "timeout" and setting "TIMEOUT" leave the same
    // stored name.
    this.name = name.toUpperCase();
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    checkLength("Value", value, null, 1000);
    this.value = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    checkLength("Name", description, null, 4000);
    this.description = description;
  }

/* Comparators
   ------------------------------------------------------------------------ */
  /**
   * GlobalConstant - Default, Name Comparator
   */
  public static class DefaultComparator implements Comparator<GlobalConstants> {
    static LogProxy proxy = new LogProxy(GroupImpl.DefaultCoverageComparator.class);

    public int compare(GlobalConstants globalConstant1, GlobalConstants globalConstant2) {     
      // A null on either side is not sorted; it throws ClassCastException carrying the logged
      // INVALID_COMP_GRP message.
      if (globalConstant1 == null || globalConstant2 == null) {
          throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        }

      // Case is ignored, so "alpha" sorts before "Beta" even though 'B' precedes 'a' in plain
      // string order.
      return globalConstant1.getName().compareToIgnoreCase(globalConstant2.getName());
    }
  }

  /**
   * GlobalConstant - Value Comparator
   */
  public static class ValueComparator implements Comparator<GlobalConstants> {
    static LogProxy proxy = new LogProxy(ValueComparator.class);

    public int compare(GlobalConstants constant1, GlobalConstants constant2) {
      if (constant1 == null || constant2 == null) {
          // Both comparators treat null the same way, throwing ClassCastException with the same
          // logged message.
          throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        }

      // This is string order, not numeric order: the value "10" sorts before "9" because '1'
      // precedes '9'.
      return constant1.getValue().compareToIgnoreCase(constant2.getValue());
    }
  }

  /**
  * Returns a default instance of GlobalConstantsImpl.DefaultComparator
  *
  * @return Returns GlobalConstantsImpl.DefaultComparator instance
  */
  public static Comparator<GlobalConstants> getDefaultComparator() {
    // Each call builds a new comparator; the comparator instances hold no fields of their own.
    return new DefaultComparator();
  }

  /**
  * Returns a default instance of GlobalConstantsImpl.ValueComparator
  *
  * @return Returns GlobalConstantsImpl.ValueComparator instance
  */
  public static Comparator<GlobalConstants> getValueComparator() {
    return new ValueComparator();
  }
}
