/*
 * Keeps a list of predicate beans plus a map of domain predicates, and serves sorted, filtered and
 * name-based views of them. Every read goes through getPredicates, which sorts the shared list in
 * place before returning it, so callers receive and may change the live list. getPredicate(String)
 * first searches existing beans ignoring case, then falls back to the domain map and appends a new
 * bean, so subclasses must fill the map through getPredicateMap before such lookups.
 */
package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoPredicateNotFoundException;
import com.mitebex.apex.model.Predicate;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class PredicateContainerBeanImpl extends TelviRoObject
{
  /**
   * Held by reference: setPredicates stores the caller's list itself, and each getter sorts that
   * list in place, so it must be modifiable.
   */
  private List<PredicateBeanImpl> predicates = new ArrayList<PredicateBeanImpl>();
  /**
   * Keys are matched exactly, unlike the case-insensitive search over beans.
   */
  private final HashMap<String, Predicate> predicateMap = new HashMap<String, Predicate>();

  protected PredicateContainerBeanImpl()
  {

  }

  public List<PredicateBeanImpl> getPredicates()
  {
    Collections.sort(predicates,
        PredicateBeanImpl.getDefaultPredicateComparator());
    return predicates;
  }

  public Iterator<PredicateBeanImpl> getPredicateIterator()
  {
    return getPredicates().iterator();
  }

  public List<PredicateBean> getTextPredicates()
  {
    List<PredicateBean> textPredicates = new ArrayList<PredicateBean>();
    for (PredicateBeanImpl predicate : getPredicates())
      if (predicate.isTextPredicate())
        textPredicates.add(predicate);
    Collections.sort(textPredicates,
        PredicateBeanImpl.getDefaultPredicateComparator());
    return textPredicates;
  }

  public List<PredicateBean> getListPredicates()
  {
    List<PredicateBean> listPredicates = new ArrayList<PredicateBean>();
    for (PredicateBeanImpl predicate : getPredicates())
      if (predicate.isListPredicate())
        listPredicates.add(predicate);
    Collections.sort(listPredicates,
        PredicateBeanImpl.getDefaultPredicateComparator());
    return listPredicates;
  }

  public Iterator<PredicateBean> getTextPredicateIterator()
  {
    return getTextPredicates().iterator();
  }

  public Iterator<PredicateBean> getListPredicateIterator()
  {
    return getListPredicates().iterator();
  }

  public void setPredicates(List<PredicateBeanImpl> predicates)
  {
    this.predicates = predicates;
  }

  public ArrayList<String> getPredicateNames()
  {
    ArrayList<String> predicateNames = new ArrayList<String>();
    for (PredicateBeanImpl predicate : getPredicates())
      predicateNames.add(predicate.getPredicateName());
    // This case-insensitive order may differ from the bean comparator, so getPredicateName(i) and
    // getPredicate(i) need not name the same predicate.
    Collections.sort(predicateNames, String.CASE_INSENSITIVE_ORDER);
    return predicateNames;
  }

  public String getPredicateName(int index)
  {
    return getPredicateNames().get(index);
  }

  public List<String> getPredicateValue(int index)
  {
    // getPredicate returns null for an index outside the list, and this call then throws a
    // NullPointerException.
    return getPredicate(index).getPredicateValues();
  }

  public PredicateBeanImpl getPredicate(int index)
  {
    // An index of -1 or of size() yields null rather than an exception.
    if (index < 0 | index >= getPredicates().size())
      return null;
    return getPredicates().get(index);
  }

  public PredicateBeanImpl getPredicate(String predicateName)
  {
    if (StringUtility.isEmptyString(predicateName))
      return null;
    // Check if bean exists
    for (PredicateBeanImpl pred : getPredicates())
      if (pred.getPredicateName().equalsIgnoreCase(predicateName))
        return pred;
    // check if predicate exists in domain
    Predicate predicate = predicateMap.get(predicateName);
    // The map lookup uses the name as given, so a key "Color" is found for "Color" but not for
    // "color".
    if (predicate == null)
      throw new TelviRoPredicateNotFoundException(
          "Predicate Not Found in Domain", predicateName);
    // Add new Bean to this Domain
    return addPredicateBean(predicate);

  }
  public void resetAll()
  {
    // Inputs are reset before the list is cleared, so beans still held by other code also lose
    // their values.
    resetInputs();
    getPredicates().clear();
  }
  public void resetInputs()
  {
    for (PredicateBeanImpl bean : getPredicates())
      bean.resetInputs();
  }
  public boolean hasAtLeastOnePredicateValue()
  {
    for (PredicateBeanImpl predicate : getPredicates())
      if (predicate.hasAtLeastOnePredicateValue())
        return true;
    return false;
  }
  // wildcard value matching any list entry
  public String getAnyPredicateListValue()
  {
    return "%";
  }

  protected void addPredicateBean(PredicateBeanImpl bean)
  {
    getPredicates().add(bean);
  }

  protected PredicateBeanImpl addPredicateBean(Predicate predicate)
  {
    PredicateBeanImpl bean = new PredicateBeanImpl(predicate);
    // The new bean goes to the end, and the next getPredicates call sorts it into place.
    addPredicateBean(bean);
    return bean;
  }

  protected HashMap<String, Predicate> getPredicateMap()
  {
    return predicateMap;
  }

  protected boolean hasPredicate(String name)
  {
    return predicateMap.containsKey(name);
  }

  public PredicateBeanImpl getPredicateByName(String predicateName)
  {
    if (StringUtility.isEmptyString(predicateName))
      return null;
    for (PredicateBeanImpl pre : getPredicates())
      if (pre.getPredicateName().equalsIgnoreCase(predicateName))
        return pre;
    return null;
  }

  public List<String> getPredicateValueByName(String predicateName)
  {
    PredicateBeanImpl pre = getPredicateByName(predicateName);
    // Only existing beans are searched; the domain map is not consulted and no bean is created,
    // and a missing name gives a new empty list rather than null.
    if (pre == null)
      return new ArrayList<String>();
    return pre.getPredicateValues();
  }

  public static String escapeXml(String value)
  {
    // Replaces the XML special characters &, <, >, double quote and apostrophe with their entity
    // forms.
    return StringEscapeUtils.escapeXml(value);
  }

  public static String unescapeXml(String value)
  {
    return StringEscapeUtils.unescapeXml(value);
  }
}
