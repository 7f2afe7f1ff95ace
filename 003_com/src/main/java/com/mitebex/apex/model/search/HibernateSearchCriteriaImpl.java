package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Basic implementation of {@code SearchCriteria} capable of being persisted with the Hibernate persistence provider.
 */
public class HibernateSearchCriteriaImpl extends TelviRoObject implements SearchCriteria {

  // Criteria
  private long id = 0;
  private SearchCriteriaLogic searchCriteriaLogic;
  private Collection<SearchCriterion> searchCriterion;
  private Collection<SearchCriteria> searchCriteria;

  // Template management
  private String template;
  private String select;
  private List<String> entities;
  private String staticWhere;
  private String orderBy;

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public SearchCriteriaLogic getSearchCriteriaLogic() {
    return searchCriteriaLogic;
  }

  @Override
  public void setSearchCriteriaLogic(SearchCriteriaLogic logic) {
    searchCriteriaLogic = logic;
  }

  @Override
  public Collection<SearchCriterion> getSearchCriterion() {
    if (searchCriterion == null)
      setSearchCriterion(new HashSet<SearchCriterion>());
    return searchCriterion;
  }

  @Override
  public SearchCriterion getSearchCriterion(long id) {
    for (SearchCriterion criterion : getSearchCriterion()) {
      if (criterion.getId() == id)
        return criterion;
    }
    return null;
  }

  @Override
  public void setSearchCriterion(Collection<SearchCriterion> c) {
    searchCriterion = c;
  }

  @Override
  public void addSearchCriterion(SearchCriterion criterion) {
    getSearchCriterion().add(criterion);
  }

  @Override
  public void removeSearchCriterion(SearchCriterion criterion) {
    getSearchCriterion().remove(criterion);
  }

  @Override
  public boolean containsCriterionWithOperator(SearchType type) {
    for (SearchCriterion crit : getSearchCriterion()) {
      if (crit.isOfOperator(type)) {
        // quick out if there is even one criterion using this type
        return true;
      }
    }
    // no criteria used this operator
    return false;
  }

  @Override
  public Collection<SearchCriterion> getCriterionWithOperator(SearchType t) {
    Collection<SearchCriterion> result = new HashSet<SearchCriterion>();
    for (SearchCriterion crit : getSearchCriterion()) {
      if (crit.isOfOperator(t)) {
        result.add(crit);
      }
    }
    return result;
  }

  @Override
  public boolean hasDisplayableCriterion() {
    for (SearchCriterion crit : getSearchCriterion()) {
      if (crit.hasDisplayableOperator()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasCriteria() {
    return !getSearchCriteria().isEmpty();
  }

  @Override
  public boolean hasCriterion() {
    return !getSearchCriterion().isEmpty();
  }

  @Override
  public boolean containsCriterionOfType(SearchCriterionType type) {
    return !getCriterionOfType(type).isEmpty();
  }

  @Override
  public Collection<SearchCriterion> getCriterionOfType(SearchCriterionType type) {
    Collection<SearchCriterion> critCol = new HashSet<SearchCriterion>();
    for (SearchCriterion crit : getSearchCriterion()) {
      if (crit.getSearchCriterionType() != null && crit.getSearchCriterionType().equals(type))
        critCol.add(crit);
    }
    return critCol;
  }

  @Override
  public void purgeCriterion() {
    for (Iterator<SearchCriterion> it = getSearchCriterion().iterator(); it.hasNext();) {
      SearchCriterion crit = it.next();
      crit.setCriteria(null);
      it.remove();
    }
  }

  @Override
  public void addSearchCriteria(SearchCriteria criteria) {
    getSearchCriteria().add(criteria);
  }

  @Override
  public void removeSearchCriteria(SearchCriteria criteria) {
    getSearchCriteria().remove(criteria);
  }

  @Override
  public Collection<SearchCriteria> getSearchCriteria() {
    if (searchCriteria == null) {
      searchCriteria = new ArrayList<SearchCriteria>(5);
    }
    return searchCriteria;
  }

  @Override
  public boolean isEmpty() {
    return getSearchCriterion().isEmpty();
  }

  /**
   * Gets the template.
   * <p>
   * The template contains tokens that get replaced with the select string, the entity list, the static where
   * segment and the order by segment when the prepared query is built.
   *
   * @return The template.
   */
  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  /**
   * Get the select string.
   *
   * @return The select string.
   */
  public String getSelect() {
    return select;
  }

  public void setSelect(String select) {
    this.select = select;
  }

  /**
   * Get the static where segment of the search criteria.
   * <p>
   * This is the where segment that does not change with changing search criteria.
   *
   * @return The static where segment
   */
  public String getStaticWhere() {
    return staticWhere;
  }

  public void setStaticWhere(String staticWhere) {
    this.staticWhere = staticWhere;
  }

  /**
   * Get the order by segment of the search criteria.
   *
   * @return The order by segment of the search criteria.
   */
  public String getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /**
   * Gets the entity names, creating the list if it does not exist yet.
   *
   * @return The entity names.
   */
  public List<String> getEntities() {
    if (entities == null) {
      entities = new ArrayList<String>();
    }
    return entities;
  }

  public void setEntities(List<String> entities) {
    this.entities = entities;
  }

  public void addEntity(String entity) {
    getEntities().add(entity);
  }

  public void removeEntity(String entity) {
    getEntities().remove(entity);
  }

  public boolean hasEntity(String entity) {
    return getEntities().contains(entity);
  }

  public boolean hasPreparedQuery() {
    return getTemplate() != null ? true : false;
  }

  /**
   * Builds the query from the template.
   *
   * @return The prepared query, or an empty string if there is no template.
   */
  public String getPreparedQuery() {
    if (!hasPreparedQuery())
      return "";

    StringBuilder query = new StringBuilder(getTemplate());

    // Replace select
    query = this.replaceToken(query, tokens[2], getSelect());

    // Prepare entity related segments
    StringBuilder entityAlloc = new StringBuilder("");
    for (String entity : getEntities()) {
      if (entityAlloc.length() > 0) {
        entityAlloc.append(tokens[5]);
      }

      // Alias derived from the lower-cased entity name
      StringBuilder tag = new StringBuilder(entity.toLowerCase());
      if (tag.lastIndexOf("") > -1) {
        tag.delete(0, tag.lastIndexOf("") + 1);
      }

      entityAlloc.append(entity);
      entityAlloc.append(tokens[3]);
      entityAlloc.append(tag);
    }
    query = this.replaceToken(query, tokens[0], entityAlloc.toString());// Entity + alias
    query = this.replaceToken(query, tokens[1], getStaticWhere());// Static where
    query = this.replaceToken(query, tokens[4], getOrderBy());// Order by

    return query.toString();
  }

  /*
   * Helper methods.
   */
  private StringBuilder replaceToken(StringBuilder query, String token, String replacement) {
    int start = query.indexOf(token);
    if (start < 0) {
      return query;
    }

    if (replacement == null) {
      replacement = "";
    }
    query.replace(start, start + token.length(), replacement);
    return query;
  }

  /**
   * Restores a string stored in encoded form.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 100;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private static final String[] tokens = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""),
      decode("") };

  public List<Object> registerMyEquates() {
    return createEquatesList(new Object[] { getSearchCriteriaLogic(), getSearchCriterion() });
  }

}
