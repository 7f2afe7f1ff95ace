/*
 * Manages global constants, which have no owning domain, with the same DAO pattern. It loads one
 * constant by id, finds one by name through a named query, lists all of them through a second
 * named query, and saves or deletes through the Hibernate template. Name and entity arguments are
 * checked with NullUtil first.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.quabelor.reb.helper.NullUtil;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class GlobalConstantsDAOImpl extends HibernateDaoSupport implements
GlobalConstantsDAO
{

    private static final String GLOBAL_CONSTANT_BY_CASE_INSENSITIVE_NAME =
        "GLOBAL_CONSTANT_BY_CASE_INSENSITIVE_NAME";
    private static final String GLOBAL_CONSTANTS = "GLOBAL_CONSTANTS";

    @Override
    public GlobalConstants getGlobalConstantById(long id)
    {
        // The id is boxed explicitly as the Long key, and a missing row gives null.
        return (GlobalConstants) this.getSession().get(
                GlobalConstantsImpl.class, new Long(id));
    }

    @Override
    public GlobalConstants getGlobalConstantByName(
            final String constantName)
    {
        NullUtil.assertNotNull(constantName, "constantName");
        final Query query =
            this.getSession().getNamedQuery(
                    GLOBAL_CONSTANT_BY_CASE_INSENSITIVE_NAME);
        query.setParameter("name", constantName);
        // This returns null when no constant has the name, and uniqueResult throws when several
        // do.
        return (GlobalConstants) query.uniqueResult();
    }

    @Override
    public List<GlobalConstants> getGlobalConstants()
    {
        final Query query =
            this.getSession().getNamedQuery(GLOBAL_CONSTANTS);
        // The raw list the named query returns is handed back as the typed list without any check.
        return query.list();
    }

    @Override
    public void saveOrUpdate(final GlobalConstants globalConstant)
    {
        NullUtil.assertNotNull(globalConstant, "globalConstant");
        this.getHibernateTemplate().saveOrUpdate(globalConstant);
    }

    @Override
    public void delete(final GlobalConstants globalConstant)
    {
        NullUtil.assertNotNull(globalConstant, "globalConstant");
        this.getHibernateTemplate().delete(globalConstant);
    }
}
