package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.ScriptPackageAdminDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.exceptions.ModelDataCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * JDBC-based implementation of the {@link com.mitebex.apex.dao.ScriptPackageAdminDAO} interface.
 */
public class ScriptPackageAdminDAOImpl extends SpringJDBCDAOImpl implements ScriptPackageAdminDAO 
{
    /** Left 0; tested by obfuscated branches of this class. */
    private static int z;

    private static final String[] VALUES;

    private LogProxy logProxy = new LogProxy(this.getClass());



    /**
     * Retrieve all script packages from the database.
     *
     * If no script packages were found, an empty list will be returned.
     *
     * @return a list of {@link com.mitebex.apex.model.scripts.ScriptPackage} objects
     */
    public List<ScriptPackage> getScriptPackages()
    {
        List<ScriptPackage> list = (List<ScriptPackage>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGES, new RowMapperResultSetExtractor(new ScriptPackageRowMapper(this)));
        return list != null ? list : new ArrayList<ScriptPackage>();
    }

    /**
     * {@inheritDoc}
     */
    public List<ScriptPackageMetaData> getScriptPackagesMetaData()
    {
        List<ScriptPackageMetaData> list = (List<ScriptPackageMetaData>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGES, new RowMapperResultSetExtractor(new ScriptPackageRowMapper(this)));
        return list != null ? list : new ArrayList<ScriptPackageMetaData>();
    }

    /**
     * Retrieve a {@link com.mitebex.apex.model.scripts.ScriptPackageMetaData} object from the database.
     *
     * If no script package exists with the specified name for the specified organization, null is returned.
     *
     * @param orgId the ID of the organization for the script package to retrieve
     * @param name the name of the script package to retrieve
     *
     * @return a {@link com.mitebex.apex.model.scripts.ScriptPackageMetaData} object if one was found with the specified name, null otherwise
     */
    public ScriptPackageMetaData getScriptPackageMetaData(long orgId, String name)
    {
        if (name == null)
        {
            throw new TelviRoNullArgumentException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK_NAME, new Object[0]));
        }
        if (orgId <=0 )
        {
            throw new TelviRoNullArgumentException(getLogProxy().logString(ModelLogMessages.INVALID_ORG_ID, new Object[0]));
        }
        String trimName = name.trim();
        List<ScriptPackageMetaData> list = (List<ScriptPackageMetaData>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID, 
                                                                                                new Object[] {trimName, String.valueOf(orgId)}, 
                                                                                                new RowMapperResultSetExtractor(new ScriptPackageRowMapper(this)));
        if(list == null || list.isEmpty())
        {
            return null;
        }
        else
        {
            if(list.size() == 1)
            {
                return list.get(0);
            }
            else
            {
                throw new TelviRoInvalidStateException(getLogProxy().logString(ModelLogMessages.DUPLICATE_SPACK_NAME, new Object[] {trimName}));
            }
        }
    }

    /**
     * Persists a {@link com.mitebex.apex.model.scripts.ScriptPackage} to the database.
     *
     * @param sp the {@link com.mitebex.apex.model.scripts.ScriptPackage} object to persist
     */
    public void saveScriptPackage(ScriptPackage sp)
    {
        if (sp == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK, new Object[0]));
        }
    
        long id = getNewID();
        getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE, new Object[] {new Long(id), sp.getName(), sp.getType().toString(), sp.getDescription()}, new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR});
        sp.setId(id);
    }

    /**
     * Updates an existing {@link com.mitebex.apex.model.scripts.ScriptPackage} in the database.
     *
     * @param orgId the Organization ID of the script package to update
     * @param name the name of the script package to update
     * @param sp the {@link com.mitebex.apex.model.scripts.ScriptPackage} object to update
     */
    public void updateScriptPackage(long orgId, String name, ScriptPackage sp)
    {
        if (name == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK, new Object[0]));
        }
        name = name.trim();

        if (sp == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_1, new Object[0]));
        }

        ScriptPackageMetaData scriptPackageMetaData = getScriptPackageMetaData(orgId, name);
        if(scriptPackageMetaData == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_2, new Object[] {name}));
        }
        getJdbcTemplate().update(UPDATE_SCRIPT_PACKAGE, new Object[]{sp.getName(), sp.getType().toString(), sp.getDescription(), new Long(scriptPackageMetaData.getId())}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT});

        sp.setId(scriptPackageMetaData.getId());
    }

    /**
     * Retrieve the version meta data of a script package from the database.
     *
     * @param packageId the id of the script package
     *
     * @return a List of {@link com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData} objects associated with the script package
     */
    public List<ScriptPackageVersionMetaData> getMetaDataForScriptPackageVersion(long packageId)
    {
        return (List<ScriptPackageVersionMetaData>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID, 
                                                                                                new Object[] {new Long(packageId)}, 
                                                                                                new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper(this)));
    }

    /**
     * Persists a new {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object to the database.
     *
     * @param v the {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object to persist
     */
    public void saveScriptPackageVersion(ScriptPackageVersion v)
    {
        if (v == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER, new Object[0]));
        }
        if (v.getScriptPackage() == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER_1, new Object[0]));
        }
        LobHandler lobHandler = new DefaultLobHandler();
    
        long id = getNewID();
        long revNbr = getNextRevisionNumber(v.getScriptPackage().getId());

        getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE_VERSION, new Object[]{new Long(id), v.getVersion(), v.getStatus().toString(), 
                                                                             new SqlLobValue(v.getNotes(), lobHandler), 
                                                                             new Long(v.getScriptPackage().getId()), new Long(revNbr)}, new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.BIGINT});
        v.setId(id);
        v.setRevision(revNbr);
        if (TelviRoObject.z)
        {
            z++;
        }
    }

    /**
     * Updates an existing {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object in the database.
     *
     * @param v the {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object to update
     */
    public void updateScriptPackageVersion(ScriptPackageVersion v)
    {
        LobHandler lobHandler = new DefaultLobHandler();

        if (v == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK_V, new Object[0]));
        }

        getJdbcTemplate().update(UPDATE_SCRIPT_PACKAGE_VERSION, 
                                 new Object[]{ v.getVersion(),
                                               v.getStatus().toString(), 
                                               new SqlLobValue(v.getNotes(), lobHandler),
                                               new Long(v.getRevision()),
                                               new Long(v.getId())},
								 new int[] {Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.BIGINT});
    }

    /**
     * Persists a new {@link com.mitebex.apex.model.scripts.Script} object to the database.
     *
     * @param s the {@link com.mitebex.apex.model.scripts.Script} object to persist
     */
    public void saveScript(Script s)
    {
        if (s == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S, new Object[0]));
        }
        if (s.getScriptPackageVersion() == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S_1, new Object[0]));
        }
        LobHandler lobHandler = new DefaultLobHandler();

        long id = getNewID();
        getJdbcTemplate().update(INSERT_SCRIPT, new Object[]{     new Long(id), 
                                                                  s.getType().toString(), 
                                                                  s.getName(), 
                                                                  s.getNotes(),
                                                                  new SqlLobValue(s.getCode(), lobHandler), 
                                                                  new Long(s.getScriptPackageVersion().getId()), 
                                                                  new SqlLobValue(s.generateMetaData(), lobHandler)
                                                           }, 
                                  new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.CLOB});
        s.setId(id);
        if (z != 0)
        {
            TelviRoObject.z = !TelviRoObject.z;
        }
    }

    /**
     * Updates an existing {@link com.mitebex.apex.model.scripts.Script} object in the database.
     *
     * @param s the {@link com.mitebex.apex.model.scripts.Script} object to update
     */
    public void updateScript(Script s)
    {
        LobHandler lobHandler = new DefaultLobHandler();

        if (s == null)
        {
            throw new ModelDataCouldNotSaveOrUpdateException(VALUES[0]);
        }

        getJdbcTemplate().update(UPDATE_SCRIPT, 
                                 new Object[] {s.getType().toString(), 
                                               s.getName(), 
                                               s.getNotes(), 
                                               new SqlLobValue(s.getCode(), lobHandler), 
                                               new Long(s.getScriptPackageVersion().getId()), 
                                               new SqlLobValue(s.generateMetaData(), lobHandler),
                                               new Long(s.getId())
                                              }, 
                                 new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.CLOB, Types.BIGINT});
    }

    /**
     * Retrieve a {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} from the database.
     *
     * If no script package exists with the specified version ID, null is returned.
     *
     * @param id the id of the script package version to retrieve
     *
     * @return a {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object if one was found with the specified version ID, null otherwise
     */
    public ScriptPackageVersion getScriptPackageVersion(long id)
    {
        List<ScriptPackageVersion> list = (List<ScriptPackageVersion>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_VERSION_BY_ID, new Object[] {new Long(id)}, new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper(this)));
        if(list != null && !list.isEmpty())
        {
            ScriptPackageVersion scriptPackageVersion = list.get(0);

            ScriptPackage scriptPackage = this.getScriptPackageByVersion(scriptPackageVersion);
            scriptPackageVersion.setScriptPackage(scriptPackage);

            Set<Script> scripts = new HashSet<Script>();
            scripts.addAll(this.getScriptsByVersion(scriptPackageVersion));
            scriptPackageVersion.setScripts(scripts);
    
            return scriptPackageVersion;
        }
        return null;
    }

    /**
     * Retrieve a {@link com.mitebex.apex.model.scripts.Script} from the database.
     *
     * @param id the id of the script to retrieve
     *
     * @return the {@link com.mitebex.apex.model.scripts.Script} object found with the specified ID
     */
    public Script getScript(long id)
    {
        List<Script> list = (List<Script>) getJdbcTemplate().query(SELECT_SCRIPT_BY_ID, new Object[] {new Long(id)}, new RowMapperResultSetExtractor(new ScriptRowMapper(this)));
        Script script = list.get(0);

        return script;
    }

    /**
     * Retrieve the {@link com.mitebex.apex.model.scripts.ScriptPackage} for a specified {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object from the database.
     *
     * @param version the {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object used to retrieve the appropriate {@link com.mitebex.apex.model.scripts.ScriptPackage}
     *
     * @return the {@link com.mitebex.apex.model.scripts.ScriptPackage} object associated with the specified {@link com.mitebex.apex.model.scripts.ScriptPackageVersion}
     */
    public ScriptPackage getScriptPackageByVersion(ScriptPackageVersion version)
    {
        List<ScriptPackage> list = (List<ScriptPackage>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_VERSION_ID, new Object[] {new Long(version.getId())}, new RowMapperResultSetExtractor(new ScriptPackageRowMapper(this)));
        if(list == null || list.isEmpty())
        {
            throw new ModelDataException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK_V1, new Object[] {new Long(version.getId())}));
        }
        if(list.size() > 1)
        {
            throw new ModelDataException(getLogProxy().logString(ModelLogMessages.TOO_MANY_SPACK, new Object[] {new Long(version.getId())}));
        }
        ScriptPackage scriptPackage = list.get(0);
        scriptPackage.getVersions().add(version);

        return scriptPackage;
    }

    /**
     * Retrieve the {@link com.mitebex.apex.model.scripts.Script} objects for a specified {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object from the database.
     *
     * @param version the {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object used to retrieve the appropriate {@link com.mitebex.apex.model.scripts.Script} objects
     *
     * @return a list of {@link com.mitebex.apex.model.scripts.Script} objects associated with the specified {@link com.mitebex.apex.model.scripts.ScriptPackageVersion}.  An empty list is returned if no scripts were found.
     */
    public List<Script> getScriptsByVersion(ScriptPackageVersion version)
    {
        List<Script> list = (List<Script>)getJdbcTemplate().query(SELECT_SCRIPT_BY_VERSION_ID, new Object[] {new Long(version.getId())}, new RowMapperResultSetExtractor(new ScriptRowMapper(this)));
        
        if(list == null)
        {
            list = new ArrayList<Script>();
        }
        Iterator<Script> iter = list.iterator();
        if(z != 0)
        {
            iter.next().setScriptPackageVersion(version);
        }
        while(iter.hasNext())
        {
            Script s = iter.next();
            s.setScriptPackageVersion(version);
        }
        return list;
    }

    /**
     * Promote a {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object to production status.
     *
     * @param versionId the ID of the version to promote to production status.
     */
    public void promoteVersionToProduction(long versionId)
    {
        long productionVersionID = getProductionScriptPackageVersionId(versionId);

        if(productionVersionID == -1)
        {
            getJdbcTemplate().update(PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION, new Object[]{new Long(versionId)}, new int[] {Types.BIGINT});
            if(z == 0)
            {
                return;
            }
        }
        getJdbcTemplate().update(PROMOTE_SCRIPT_PACKAGE_VERSION,
                                 new Object[] {new Long(versionId), new Long(productionVersionID), new Long(versionId), new Long(productionVersionID)}, 
                                 new int[] {Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT});
    }

    /**
     * Get the production {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} ID given the script package version ID.  Will return -1 if no version has production status.
     *
     */
    private long getProductionScriptPackageVersionId(long versionId)
    {
        long versionCount = getJdbcTemplate().queryForObject(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT, new Object[] {new Long(versionId)}, Long.class);

        if(versionCount == 1)
        {
            return getJdbcTemplate().queryForObject(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION, new Object[] {new Long(versionId)}, Long.class);
        }
        return -1;
    }



    /**
     * Create a new editable instance of the specified {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object.  
     * WARNING:  This does not create a new database record.  This method only returns a copy of an existing database record for editing purposes.
     *
     * The returned instance has its status set to DEVELOPMENT and its version cleared.
     */
    public ScriptPackageVersion checkOutScriptPackageVersion(long versionId)
    {
        ScriptPackageVersionImpl version = (ScriptPackageVersionImpl)getScriptPackageVersion(versionId);

        version.setStatus(ScriptPackageVersionStatus.DEVELOPMENT);
        version.setVersion(""); //$NON-NLS-1$
        
        return version;
    }

    /**
     * Get the next revision number for a {@link com.mitebex.apex.model.scripts.ScriptPackage}
     *
     * @return the next revision number
     */
    private long getNextRevisionNumber(long scriptPackageId)
    {
        return getJdbcTemplate().queryForObject(GET_NEXT_REVISION_NUMBER, new Object[]{new Long(scriptPackageId)}, Long.class);
    }

    /**
     * Create a unique id.
     *
     * @return a unique id
     */
    private long getNewID()
    {
    	String databaseSpecificString;
        String url;
       
        if(this.getDataSource() instanceof BasicDataSource)
        {
            url = ((BasicDataSource)this.getDataSource()).getUrl();
            if(z != 0)
            {
                url = ((TelviRoDataSource)this.getDataSource()).getUrl();
            }
        }
        else
        {
            url = ((TelviRoDataSource)this.getDataSource()).getUrl();
        }
        if(url.indexOf(VALUES[3]) >= 0)
        {
            databaseSpecificString = VALUES[1];
            if (z != 0)
            {
                databaseSpecificString = VALUES[2];
            }
        }
        else
        {
            databaseSpecificString = VALUES[2];
        }



        long seq = getJdbcTemplate().queryForObject(SELECT_NEXT_SEQ_ID + databaseSpecificString, Long.class);
        getJdbcTemplate().update(UPDATE_ID_SEQUENCES);
        return seq;
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }
    

    private static final String SELECT_SCRIPT_PACKAGES;

    private static final String SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID;

    private static final String SELECT_SCRIPT_PACKAGE_BY_VERSION_ID;

    private static final String INSERT_SCRIPT_PACKAGE;

    private static final String UPDATE_SCRIPT_PACKAGE;

    private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_ID;

    private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT;

    private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION;

    private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID;

    private static final String INSERT_SCRIPT_PACKAGE_VERSION;

    private static final String UPDATE_SCRIPT_PACKAGE_VERSION;

    private static final String PROMOTE_SCRIPT_PACKAGE_VERSION;

    private static final String PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION;

    private static final String GET_NEXT_REVISION_NUMBER;

    private static final String SELECT_SCRIPT_BY_ID;

    private static final String SELECT_SCRIPT_BY_VERSION_ID;

    private static final String INSERT_SCRIPT;

    private static final String UPDATE_SCRIPT;

    private static final String UPDATE_ID_SEQUENCES;

    private static final String SELECT_NEXT_SEQ_ID;

    // The SQL and other string constants are stored encoded and decoded once at class load.
    static
    {
        UPDATE_ID_SEQUENCES = decode("");
        INSERT_SCRIPT_PACKAGE_VERSION = decode("");
        UPDATE_SCRIPT = decode("");
        SELECT_SCRIPT_PACKAGE_BY_VERSION_ID = decode("");
        GET_NEXT_REVISION_NUMBER = decode("");
        SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID = decode("");
        SELECT_SCRIPT_PACKAGES = decode("");
        PROMOTE_SCRIPT_PACKAGE_VERSION = decode("");
        INSERT_SCRIPT = decode("");
        SELECT_SCRIPT_BY_ID = decode("");
        UPDATE_SCRIPT_PACKAGE = decode("");
        SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID = decode("");
        INSERT_SCRIPT_PACKAGE = decode("");
        PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION = decode("");
        SELECT_SCRIPT_PACKAGE_VERSION_BY_ID = decode("");
        SELECT_SCRIPT_BY_VERSION_ID = decode("");
        UPDATE_SCRIPT_PACKAGE_VERSION = decode("");
        SELECT_NEXT_SEQ_ID = decode("");

        String[] values = new String[6];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        VALUES = values;

        SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT = VALUES[5] + ScriptPackageVersionStatus.PRODUCTION.toString() + "";
        SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION = VALUES[4] + ScriptPackageVersionStatus.PRODUCTION.toString() + "";
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
