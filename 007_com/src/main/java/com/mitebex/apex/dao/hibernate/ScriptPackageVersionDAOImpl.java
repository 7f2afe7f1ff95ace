/*
 * Reads and saves ScriptPackageVersion records through Hibernate. Most queries are built at class
 * load by joining decoded fragments around the name of the PRODUCTION status. Single-result
 * lookups take the first row of a query and return null when nothing matches, while list lookups
 * pass the template's result straight through. getDefaultScriptPackage and getScriptNamesByType
 * both build on getScriptPackageByName, so they share its first-match and null rules.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScriptPackageVersionDAOImpl extends HibernateDaoSupport implements
		ScriptPackageVersionDAO {

	/**
	 * Static fields are initialized in textual order, so this array must come before the constants
	 * that index it; using it earlier would be an illegal forward reference.
	 */
	private final static String[] parts = { decode(""), decode(""), decode(""), decode(""), decode("") };

	private static final String GET_SCRIPT_PACKAGES_BY_DOMAIN = parts[4]+ScriptPackageVersionStatus.PRODUCTION.toString()+decode("")+decode("");
	/**
	 * The by-name, by-name-in-org and production-by-id queries share the prefix parts[3] plus the
	 * status name and differ only in their decoded tails.
	 */
	private static final String GET_SCRIPT_PACKAGE_BY_NAME = parts[3]+ScriptPackageVersionStatus.PRODUCTION.toString()+decode("")+decode("");
	private static final String GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG = parts[3]+ScriptPackageVersionStatus.PRODUCTION.toString()+decode("")+decode("");
    private static final String GET_ALL_SCRIPT_PACKAGE_NAMES = parts[2]+ScriptPackageVersionStatus.PRODUCTION.toString()+decode("");
    private static final String GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID = parts[3]+ScriptPackageVersionStatus.PRODUCTION.toString()+decode("")+decode("");
    private static final String GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION = decode("");
	private final static String DEFAULT_SCRIPT_NAME = decode("");

	@Override
	public ScriptPackageVersion getScriptPackageVersion(long pid) {
		return (ScriptPackageVersion) this.getHibernateTemplate().get(
				ScriptPackageVersionImpl.class, pid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ScriptPackageVersion getScriptPackageByDomain(String domain) {
		ScriptPackageVersion pkg = null;
		
		List<ScriptPackageVersion> pkgs = (List<ScriptPackageVersion>) this
				.getHibernateTemplate().find(GET_SCRIPT_PACKAGES_BY_DOMAIN,
						domain);
		// When several rows match, only the first is returned, and which row comes first depends
		// on the query; null and empty results both give null.
		if (pkgs != null && !pkgs.isEmpty()) {
			pkg = pkgs.get(0);
		}
		
		return pkg;
	}

	@Override
	public ScriptPackageVersion getDefaultScriptPackage() {
		// Delegates to the by-name lookup, so a missing default package yields null rather than an
		// exception.
		return this.getScriptPackageByName(DEFAULT_SCRIPT_NAME);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ScriptPackageVersion getScriptPackageByName(String scriptPackageName) {
		ScriptPackageVersion pkg = null;
		
		List<ScriptPackageVersion> pkgs = (List<ScriptPackageVersion>) this
				.getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME,
						scriptPackageName);
		if (pkgs != null && !pkgs.isEmpty()) {
			pkg = pkgs.get(0);
		}
		
		return pkg;
	}

	@Override
	public ScriptPackageVersion getScriptPackageInOrgByName(String orgKey, String scriptPackageName) {
		// Uses a session query so that two named parameters can be bound: parts[1] takes the
		// package name and parts[0] takes the org key.
		Query query = this.getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG);
		query.setString(parts[1], scriptPackageName);
		query.setString(parts[0], orgKey);

		List<?> pkgs = query.list();
		if ((pkgs != null) && (!pkgs.isEmpty())) {
			return (ScriptPackageVersion) pkgs.get(0);
		} else {
			return null;
		}
	}

	/** Every version, of any status, of the packages with a name in an organization (hidden, as in the 003 copy). */
	private static final String GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG = decode("");

	@Override
	public boolean isScriptPackageNameInUse(String orgKey, String name) {
		// Binds the same parameter names as getScriptPackageInOrgByName but runs a different
		// query, and any row at all counts as in use.
		Query query = this.getSession().createQuery(GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG);
		query.setString(parts[1], name);
		query.setString(parts[0], orgKey);
		List<?> result = query.list();
		return !(result == null || result.isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ScriptPackageVersion> getScriptPackageVersionsByName(String scriptPackageName) {
		// Runs the same query as getScriptPackageByName but returns every row instead of the
		// first.
		return (List<ScriptPackageVersion>) this.getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME, scriptPackageName);
	}

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getAllScriptPackageNames()
    {
        // The query takes no parameters, so find is called with the query text alone.
        return (List<String>) this.getHibernateTemplate().find(GET_ALL_SCRIPT_PACKAGE_NAMES);
    }

    @Override
    public List<String> getScriptNamesByType(String scriptPkgName, ScriptType scriptType)
    {
        ScriptPackageVersion scriptPkg = getScriptPackageByName(scriptPkgName);
        // An unknown package gives null rather than an empty list, so callers must tell the two
        // apart.
        if (null == scriptPkg)
        {
            return null;
        }
        List<String> scriptNames = new ArrayList<String>();
        // Names keep the order returned by getScriptsByType, and duplicate names are not removed.
        for(Script script : scriptPkg.getScriptsByType(scriptType))
        {
            scriptNames.add(script.getName());
        }
        
        return scriptNames;
    }    
    @Override
    public ScriptPackageVersion getProductionScriptPackageVersion(long pkgId)
    {
        @SuppressWarnings("unchecked")
        List<ScriptPackageVersion> vs = (List<ScriptPackageVersion>)this.getHibernateTemplate().find(GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID, pkgId);
        // A null result and an empty result both map to null.
        if (vs == null || vs.isEmpty()) {
            return null;
        }
        return vs.get(0);
    }    
    @Override
    public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId)
    {
        @SuppressWarnings("unchecked")
        List<ScriptPackageVersion> vs = (List<ScriptPackageVersion>) this
                .getHibernateTemplate().find(GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION, notificationId);
        if (vs == null || vs.isEmpty()) {
            return null;
        }
        return vs.get(0);
    }
    @Override
    public void saveOrUpdate(ScriptPackageVersion pkg)
    {
        // The package goes straight to the template with no null check, unlike
        // ScriptPackageDAOImpl.saveOrUpdate.
        getHibernateTemplate().saveOrUpdate(pkg);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // A one-character input is first XORed with 0x20, then XORed again in the loop.
        if (chars.length == 1) {
            chars[0] ^= 0x20;
        }
        // The key is picked by index mod 5; for example, index 3 uses 22 and index 5 starts the
        // cycle again with 100.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
