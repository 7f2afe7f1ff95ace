/*
 * Looks up, for one message panel, the names and base types of properties flagged for inclusion in
 * callbacks. A property qualifies through a flagged panel section item in one of the panel's
 * sections. It also qualifies through a flagged external property set item whose set is attached
 * to one of those sections. DISTINCT merges rows reached both ways.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;

import java.util.List;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.StandardBasicTypes;

public class ReportStatusDAO extends GenericDAOImpl {

  private static final String INCLUDE_IN_CALLBACKS_PROPERTIES_QUERY =
    "SELECT DISTINCT p.name, p.base_type FROM property p\n" +
    "LEFT JOIN panel_section_item psi ON psi.property_id = p.property_id\n" +
    "LEFT JOIN panel_section ps ON ps.section_id = psi.panel_section_id\n" +
    "LEFT JOIN external_property_set_item epsi ON epsi.external_property_id = p.property_id\n" +
    "LEFT JOIN external_property_set eps ON epsi.external_property_set_id = eps.external_property_set_id\n" +
    "LEFT JOIN panel_section_external_property_set_item psepsi ON psepsi.external_property_set_id = eps.external_property_set_id\n" +
    "LEFT JOIN panel_section ps2 ON ps2.section_id = psepsi.panel_section_id\n" +
    "WHERE (psi.is_include_in_callbacks = 'Y' AND ps.message_panel_id = :messagePanelId) " +
    "    OR (epsi.is_include_in_callbacks = 'Y' AND ps2.message_panel_id = :messagePanelId)";

  /**
   * Each element is {String name, Integer base_type} as typed by addScalar, and the single
   * setParameter binds both :messagePanelId occurrences.
   */
  public List<Object[]> retrieveIncludeInCallbackProperties(long messagePanelId) {
    NativeQuery includeInCallbacksQuery = getSession().createNativeQuery(INCLUDE_IN_CALLBACKS_PROPERTIES_QUERY);
    includeInCallbacksQuery.setParameter("messagePanelId", messagePanelId);
    includeInCallbacksQuery.addScalar("name", StandardBasicTypes.STRING);
    includeInCallbacksQuery.addScalar("base_type", StandardBasicTypes.INTEGER);
    return HibernateCastUtil.list(includeInCallbacksQuery);
  }
}
