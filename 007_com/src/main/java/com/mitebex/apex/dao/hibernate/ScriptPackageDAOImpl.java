/*
 * Loads, finds and saves ScriptPackage entities through the Spring HibernateTemplate. Single
 * packages are read by primary key, lists come from one query bound to a long id, and saves go
 * through saveOrUpdate. The query text is decoded once, when the class loads.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageDAO;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScriptPackageDAOImpl extends HibernateDaoSupport implements ScriptPackageDAO
{
   private static final String QUERY_FIND_SCRIPT_PACKAGES = decode("");

    @Override
    public ScriptPackage getScriptPackage(long pid)
    {
        // Hibernate's get returns null when no row has this id, so callers must check for null.
        return (ScriptPackage) this.getHibernateTemplate().get(ScriptPackageImpl.class, pid);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ScriptPackage> getScriptPackages(long apdId)
    {
        // The single apdId value fills the query's only positional parameter.
        List<ScriptPackage> packages =  (List<ScriptPackage>)this.getHibernateTemplate().find(QUERY_FIND_SCRIPT_PACKAGES, apdId);
        // Replaces a null result with an empty list, so callers always receive a list.
        if (packages == null) {
            packages = new ArrayList<ScriptPackage>();
        }
        return packages;
    }
    @Override
    public void saveOrUpdate(ScriptPackage scriptPackage)
    {
        // A null package is ignored without an error, so nothing is written.
        if (scriptPackage != null) {
            this.getHibernateTemplate().saveOrUpdate(scriptPackage);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a key chosen by index mod 5; unlike the other decoders,
        // there is no extra step for one-character input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
