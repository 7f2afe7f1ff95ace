/*
 * Persists SMS keywords keyed by GwtFriendlyUuid. Saving inserts or merges depending on whether a
 * row with that UUID already exists. Deletion looks up each UUID and removes the ones it finds in
 * one deleteAll call. isUnique counts synonym matches without regard to case, and the HQL strings
 * are built once in the static block from the entity class name.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SmsKeywordDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.b2c.SmsKeyword;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

/**
 * Implemented functionality for SmsKeyword Data Access Object.
 *
 */
public class SmsKeywordDAOImpl extends GenericDAOImpl<Object, java.io.Serializable> implements SmsKeywordDAO {
  /**
   * HQL keyword query string.
   */
  private static final String QUERY_KEYWORDS;
  /**
   * HQL order fragment.
   */
  private static final String ORDER_BY = "order by keyword, synonym";
  /**
   * Return the number of keywords whose synonym matches the given one, ignoring case.
   */
  private static final String QUERY_NUM_SYNONYM_BY_ANY_SYNONYM;

  static {
    // Uses the fully qualified class name as the HQL entity name, shared by the listing and the
    // counting query.
    QUERY_KEYWORDS = "from " + SmsKeyword.class.getName();
    // lower() on both sides makes "Stop" and "STOP" count as the same synonym.
    QUERY_NUM_SYNONYM_BY_ANY_SYNONYM = "select count(id) " + QUERY_KEYWORDS + " where lower(synonym) = lower(:synonym)";
  }

  @Override
  public SmsKeyword saveOrUpdate(SmsKeyword keyword) {
    NullUtil.assertNotNull(keyword, "keyword");
    SmsKeyword existingProfile = getKeywordByUuid(keyword.getUuid());
    // Insert or merge is decided by looking the UUID up. With merge, the returned instance is the
    // session-managed one, and the passed object stays detached.
    if (existingProfile == null) {
      save(keyword);
    } else {
      /* needs to return the keyword */
      keyword = merge(keyword);
    }
    return keyword;
  }

  @Override
  @SuppressWarnings("checkstyle:EmptyLineSeparator")
  public boolean isUnique(SmsKeyword keyword) {
    Query query = getSession().createQuery(QUERY_NUM_SYNONYM_BY_ANY_SYNONYM);
    query.setParameter("synonym", keyword.getSynonym());
    // Any row with a matching synonym makes the result false. That includes the keyword's own
    // stored row, so an already saved keyword is never reported unique.
    return ((Number) query.uniqueResult()).intValue() <= 0;
  }

  @Override
  public void delete(List<GwtFriendlyUuid> ids) {
    // A null or empty list is a no-op.
    if (ids == null || ids.isEmpty()) {
      return;
    }
    // A set keeps duplicate UUIDs from queuing the same entity twice. UUIDs with no stored keyword
    // are skipped without error.
    Set<SmsKeyword> entriesToDelete = new HashSet<SmsKeyword>();
    for (GwtFriendlyUuid id : ids) {
      SmsKeyword keywordToDelete = getKeywordByUuid(id);
      if (keywordToDelete != null) {
        entriesToDelete.add(keywordToDelete);
      }
    }
    if (!entriesToDelete.isEmpty()) {
      deleteAll(entriesToDelete);
    }
  }

  @Override
  public List<SmsKeyword> getKeywords() {
    // Sorted by keyword, then by synonym within each keyword.
    Query query = getSession().createQuery(QUERY_KEYWORDS + " " + ORDER_BY);
    return HibernateCastUtil.list(query);
  }

  private SmsKeyword getKeywordByUuid(GwtFriendlyUuid keywordUuid) {
    return get(SmsKeyword.class, keywordUuid);
  }
}
