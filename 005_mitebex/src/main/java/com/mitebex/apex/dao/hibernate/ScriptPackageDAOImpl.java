package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageDAO;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 
 * Hibernate Data Access Object.
 * 
 * Script package DAO
 * 
 * 
 */

public class ScriptPackageDAOImpl extends HibernateDaoSupport implements ScriptPackageDAO {

	/**
	 * The positional parameter is compared with the organization's id, so a long is bound rather
	 * than an entity.
	 */
	private static final String QUERY_FIND_SCRIPT_PACKAGES = "from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl sp where sp.organization.id = ? ";

	/**
	 * Description: Get a script package by id
	 * 
	 * Condition: Script package exists
	 * Return:    Script package
	 * 
	 * Pass:
	 * 
	 * <table>
	 *   <tr> <th>id</th>   <th>Return</th></tr>
	 *   <tr> <td>1</td>     <td>Exists in Data Layer Object Graph</td> </tr>              
	 * </table>
	 * 
	 * Fail:
	 * <table>
	 *   <tr> <th>id</th>   <th>Return</td> </tr>
	 *   <tr> <td>2</td>     <td>Null</td> </tr>
	 * </table>
	 * 
	 * @param id
	 * 
	 * @return  ScriptPackage
	 */
	public ScriptPackage getScriptPackage(long id){
        ScriptPackage scriptPackage = (ScriptPackage) this.getHibernateTemplate().get(ScriptPackageImpl.class, id);
        return scriptPackage;
	}

	/**
	 * Description: Get all script packages associated with an organization
	 * 
	 * Condition:   Organization exists
	 * Return:      Script packages of the Organization
	 * 
	 * Pass: 
	 * <table>
	 *   <tr> <th>orgId</th>             <th>Return</th>    </tr>
	 *   <tr> <td>Organization Exists</td> <td>Script Package List (Not empty)</td></tr>
	 *   <tr> <td>Organization Does Not Exit</td> <td>Script Package List (Empty)</td></tr>
	 * </table>
	 * 
	 * 
	 * @param orgId
	 * 
	 * @return
	 */
   public List<ScriptPackage> getScriptPackages(long orgId) {
        // An unknown orgId yields an empty result, not an error.
        List<ScriptPackage> scriptPackages = this.getHibernateTemplate().find(QUERY_FIND_SCRIPT_PACKAGES, orgId);
        // This guard keeps the rule that callers always receive a non-null list.
        if (scriptPackages == null)
            scriptPackages = new ArrayList<ScriptPackage>();
        return scriptPackages;
    }

	/**
	 * Description: Persists a Script package
	 * 
	 * Condition: Script package is not null
	 * Return:    Void.  All actionable fields will be peristed.
	 *            A null Script Package is ignored.
	 * 
	 * @param scriptPackage
	 */
	public void saveOrUpdate(ScriptPackage scriptPackage) {
      	// A null package is ignored without raising, unlike the null checks in the other DAOs'
      	// saveOrUpdate.
      	if ( null != scriptPackage ) {
     		this.getHibernateTemplate().saveOrUpdate(scriptPackage);
      	} 
	}
}
