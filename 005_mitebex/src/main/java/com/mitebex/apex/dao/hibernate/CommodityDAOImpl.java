/*
 * Saves, loads and deletes Commodity records through the Hibernate template. A null commodity is
 * rejected on save with a script persistence exception.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.dao.CommodityDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;
import com.mitebex.foundation.log.LogProxy;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @see CommodityDAO
 */
public class CommodityDAOImpl extends HibernateDaoSupport implements CommodityDAO {

    private LogProxy logProxy	= new LogProxy(this.getClass());

    /**
     * @see CommodityDAO#saveOrUpdateCommodity(Commodity)
     */
    public void saveOrUpdateCommodity(Commodity commodity){

        if(null == commodity){

            throw new ScriptPersistanceException(this.getLogProxy().logString(LogMessages.INVALID_COMMODITY));

        } else {

            this.getHibernateTemplate().saveOrUpdate(commodity);
        }
    }

    /**
     * @see CommodityDAO#getCommodity(long)
     */
    public Commodity getCommodity(long commodityId){

        // Returns null when no commodity has that id.
        return this.getHibernateTemplate().get(Commodity.class, commodityId);
    }

    /**
     * @see CommodityDAO#deleteCommodity(Commodity)
     */
    public void deleteCommodity(Commodity commodity){

        // Passed straight to the template, with no null check like the one on save.
        this.getHibernateTemplate().delete(commodity);
    }

    private LogProxy getLogProxy() {
        return this.logProxy;
    }

}
