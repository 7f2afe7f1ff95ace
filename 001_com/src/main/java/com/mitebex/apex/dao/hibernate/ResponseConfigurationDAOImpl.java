/*
 * Stores and looks up response configurations, each tied to an event domain, through the Hibernate
 * session inherited from GenericDAOImpl. Reads use a named query or HQL, and removal uses native
 * SQL restricted to one organization.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

import org.hibernate.query.Query;

public class ResponseConfigurationDAOImpl extends GenericDAOImpl implements
		ResponseConfigurationDAO {
	public void save(ResponseConfiguration config) throws TelviRoNonUniqueException {
		getSession().saveOrUpdate(config);
	}

	public List<ResponseConfiguration> retrieveByEventDomain(EventDomain domain) {
		Query query = getSession().getNamedQuery("retrieveByEventDomain").setParameter("domainId",
			domain.getId());

		return HibernateCastUtil.list(query);
	}
	
	public Contribution getContribution(EventDomain domain, String response){
		// Matches the response case-insensitively against either the short or the full text. For
		// example, "yes" matches a row whose shortText is "YES".
		Query query = getSession().createQuery(""
				+ "select contribution from ResponseConfiguration "
				+ "where domain = :domain "
				+ "and (lower(shortText) = lower(:response) or"
				+ " lower(fullText) = lower(:response))")
				.setParameter("domain", domain)
				.setParameter("response", response)
				.setMaxResults(1);
		return (Contribution) query.uniqueResult();
	}

    @Override
    public void remove(Long id, long orgId) {
        // The row is deleted only when its event domain belongs to orgId. An id from another
        // organization deletes nothing and raises no error.
        String sql = "DELETE FROM response_config AS rc " +
                     "WHERE EXISTS (" +
                     "     SELECT 1" +
                     "     FROM ev_dmn AS ed" +
                     "     WHERE ed.ev_dmn_id = rc.ev_dmn_id AND rc.response_config_id = :id" +
                     " AND ed.org_id = :orgId" +
                     ")";
        Query q = getSession().createNativeQuery(sql);
        q.setParameter("id", id);
        q.setParameter("orgId", orgId);
        q.executeUpdate();
    }
}
