package com.mitebex.apex.dao.jdbc;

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
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.actions.ActionFactory;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * JDBC Implementation of <code>ScriptPackageAdminDAO</code>.
 * Implements script package administration specific queries.
 */
public class ScriptPackageAdminDAOImpl extends SpringJDBCDAOImpl
        implements ScriptPackageAdminDAO {

    private LogProxy logProxy = new LogProxy(getClass());

    private static final String SELECT_SCRIPT_PACKAGES = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_SCRIPT_PACKAGE_BY_VERSION_ID = fromMaskedChars(toMaskedChars(""));

    private static final String INSERT_SCRIPT_PACKAGE = fromMaskedChars(toMaskedChars(""));

    private static final String UPDATE_SCRIPT_PACKAGE = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_ID = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT = new StringBuilder().
            append(fromMaskedChars(toMaskedChars(""))).
            append(ScriptPackageVersionStatus.PRODUCTION.toString()).
            append("").toString();

    private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION = new StringBuilder().
            append(fromMaskedChars(toMaskedChars(""))).
            append(ScriptPackageVersionStatus.PRODUCTION.toString()).
            append("").toString();

    private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID = fromMaskedChars(toMaskedChars(""));

    private static final String INSERT_SCRIPT_PACKAGE_VERSION = fromMaskedChars(toMaskedChars(""));

    private static final String PROMOTE_SCRIPT_PACKAGE_VERSION = fromMaskedChars(toMaskedChars(""));

    private static final String PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION = fromMaskedChars(toMaskedChars(""));

    private static final String GET_NEXT_REVISION_NUMBER = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_SCRIPT_BY_ID = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_SCRIPT_BY_VERSION_ID = fromMaskedChars(toMaskedChars(""));

    private static final String INSERT_SCRIPT = fromMaskedChars(toMaskedChars(""));

    private static final String UPDATE_ID_SEQUENCES = fromMaskedChars(toMaskedChars(""));

    private static final String SELECT_NEXT_SEQ_ID = fromMaskedChars(toMaskedChars(""));

    /**
     * The first element is searched for in the data source URL; if it is found the element
     * at index 1 is appended to the sequence query, otherwise the element at index 2.
     */
    private static final String[] SEQ_SUFFIXES = {
            fromMaskedChars(toMaskedChars("")),
            fromMaskedChars(toMaskedChars("")),
            fromMaskedChars(toMaskedChars(""))};

    /**
     * Get Script Package meta data based on organization id and script package name.
     * @param orgId Organization id the script package belongs to.
     * @param name the name to search the DB for.
     * @return The script package meta data, in case it exists. Null if no match.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageMetaData(long, String)
     */
    public ScriptPackageMetaData getScriptPackageMetaData(final long orgId, final String name){

        if(name == null){
            //need a name to find a script package
            throw new TelviRoNullArgumentException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK_NAME, new Object[0]));
        }

        if(orgId <= 0){
            //need Org id
            throw new TelviRoNullArgumentException(getLogProxy().logString(ModelLogMessages.INVALID_ORG_ID, new Object[0]));
        }

        String properName = name.trim();

    	List data = (List)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID, new Object[] {properName, String.valueOf(orgId)},
    			new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));

    	if(data == null || data.isEmpty()){
    		return null;
    	}

    	if(data.size() == 1){
    		return (ScriptPackageMetaData)data.get(0);
    	}

        throw new TelviRoInvalidStateException(getLogProxy().logString(ModelLogMessages.DUPLICATE_SPACK_NAME, new Object[] {properName}));
    }

    /**
     * Save a new script package, only metadata.
     * @param scriptPackage The script package to save.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScriptPackage(com.mitebex.apex.model.scripts.ScriptPackage)
     */
    public void saveScriptPackage(ScriptPackage scriptPackage){
        if(scriptPackage == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK, new Object[0]));
        }

        final long id = getNewID();

        getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE, new Object[] { new Long(id), scriptPackage.getName(), scriptPackage.getType().toString(), scriptPackage.getDescription() }, new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR});

        scriptPackage.setId(id);
    }

    /**
     * Update an existing script package.
     * @param orgId The actual organization id the script packages belong to.
     * @param existingSPackName The name of the existing script package to update.
     * @param scriptPackage Script package data to save.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#updateScriptPackage(long, String, com.mitebex.apex.model.scripts.ScriptPackage)
     */
    public void updateScriptPackage(long orgId, String existingSPackName, ScriptPackage scriptPackage){
        if(existingSPackName == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK, new Object[0]));
        }

        String properName = existingSPackName.trim();

        if(scriptPackage == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_1, new Object[0]));
        }

        ScriptPackageMetaData existingPack = getScriptPackageMetaData(orgId, properName);

        if(existingPack == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_2, new Object[] {properName}));
        }

        getJdbcTemplate().update(UPDATE_SCRIPT_PACKAGE, new Object[] {scriptPackage.getName(), scriptPackage.getType().toString(), scriptPackage.getDescription(), new Long(existingPack.getId())}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT});

        scriptPackage.setId(existingPack.getId());
    }

    /**
     * Save a new script package version.
     * @param scriptPackageVersion a new script package version.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScriptPackageVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
     */
    public void saveScriptPackageVersion(ScriptPackageVersion scriptPackageVersion){
        if(scriptPackageVersion == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER, new Object[0]));
        }

        if(scriptPackageVersion.getScriptPackage() == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER_1, new Object[0]));
        }

        DefaultLobHandler lobHandler = new DefaultLobHandler();

        final long id = getNewID();
        final long revision = getNextRevisionNumber(scriptPackageVersion.getScriptPackage().getId());

        getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE_VERSION, new Object[] {new Long(id), scriptPackageVersion.getVersion(), scriptPackageVersion.getStatus().toString(), new SqlLobValue(scriptPackageVersion.getNotes(), lobHandler), new Long(scriptPackageVersion.getScriptPackage().getId()), new Long(revision) }, new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.BIGINT});

        scriptPackageVersion.setId(id);
        scriptPackageVersion.setRevision(revision);
    }

    /**
     * Save a new script in the database.
     * @param script a new script to save.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScript(com.mitebex.apex.model.scripts.Script)
     */
    public void saveScript(Script script){
        if(script == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S, new Object[0]));
        }

        if(script.getScriptPackageVersion() == null){
            throw new ModelDataCouldNotSaveOrUpdateException(getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S_1, new Object[0]));
        }

        DefaultLobHandler lobHandler = new DefaultLobHandler();

        final long id = getNewID();

        getJdbcTemplate().update(INSERT_SCRIPT, new Object[] {new Long(id), script.getType().toString(), script.getName(), script.getNotes(), new SqlLobValue(script.getCode(), lobHandler), new Long(script.getScriptPackageVersion().getId()), new SqlLobValue(script.generateMetaData(), lobHandler) }, new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.CLOB});

        script.setId(id);
    }

    /**
     * Get a script package version from the database based on an id, including all child data.
     * @param id an id of the script package version to retrieve.
     * @return a script package version based on the id, or null if none exists.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageVersion(long)
     */
    public ScriptPackageVersion getScriptPackageVersion(long id){

    	List spversions = (List)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_VERSION_BY_ID, new Object[] { new Long(id) },
                new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper()));

    	if(spversions == null || spversions.isEmpty()){
    		return null;
    	}

        ScriptPackageVersion retVal = (ScriptPackageVersion)spversions.get(0);

        retVal.setScriptPackage(getScriptPackageByVersion(retVal));
        //scripts are retrieved after the script package has been set
        Set attachedVersions = new HashSet();
        attachedVersions.addAll(getScriptsByVersion(retVal));
        retVal.setScripts(attachedVersions);
        return retVal;
    }

    /**
     * Retrieves <code>ScriptPackageVersionMetaData</code> associated with a single
     * <code>ScriptPackage</code>.
     * @param scriptPackageId the id a <code>ScriptPackage</code> to retrieve the script package version information
     * for.
     * @return a <code>List</code> of <code>ScriptPackageVersionMetaData</code> that is associated with the
     * given <code>ScriptPackage</code>. If no versions exist for the given <code>ScriptPackage</code>, then
     * an empty <code>List</code> is returned.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getMetaDataForScriptPackageVersion(long)
     */
    public List<ScriptPackageVersionMetaData> getMetaDataForScriptPackageVersion(long scriptPackageId){
        return (List<ScriptPackageVersionMetaData>) getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID, new Object[] { new Long(scriptPackageId) },
                        new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper()));
    }

    /**
     * Get a single script from the database based on an id.
     * @param id an id of the script to retrieve.
     * @return a script based on the id.
     */
    public Script getScript(long id){
        List scripts = (List)getJdbcTemplate().query(SELECT_SCRIPT_BY_ID, new Object[] { new Long(id)},
            new RowMapperResultSetExtractor(new ScriptRowMapper()));

        return (Script)scripts.get(0);
    }

    /**
     * Get all script packages in the database, metadata only.
     * @return a List of all script package in the database.
     */
    public List<ScriptPackage> getScriptPackages() {
    	List spmetadatas = (List)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGES,
                new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));
        if(spmetadatas==null){
            spmetadatas = new ArrayList();
        }
        return spmetadatas;
    }

    /**
     * Get all script package meta data in the database.
     * @return a List of all script package meta datas in the database.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackagesMetaData()
     */
    public List<ScriptPackageMetaData> getScriptPackagesMetaData() {
    	List spmetadatas = (List)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGES,
                new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));
        if(spmetadatas == null){
            spmetadatas = new ArrayList();
        }
        return spmetadatas;
    }

    /**
     * Get a script package based on a script package version.
     * @param scriptPackageVersion a script package version contaning the id of the package to retieve.
     * @return a Script Package associated with a script package version.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageByVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
     */
    public ScriptPackage getScriptPackageByVersion(ScriptPackageVersion scriptPackageVersion) {
    	List result = (List)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_VERSION_ID, new Object[] { new Long(scriptPackageVersion.getId())},
            new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));

    	if(result == null || result.isEmpty()){
    		throw new ModelDataException(getLogProxy().logString(ModelLogMessages.INVALID_SPACK_V1, new Object[] { new Long(scriptPackageVersion.getId())}));
    	}else if(result.size() > 1){
    		throw new ModelDataException(getLogProxy().logString(ModelLogMessages.TOO_MANY_SPACK, new Object[] { new Long(scriptPackageVersion.getId())}));
    	}

        ScriptPackage retVal = (ScriptPackage)result.get(0);

        retVal.getVersions().add(scriptPackageVersion);

        return retVal;
    }

    /**
     * Get the list of scripts that belong to a script package version.
     * @param scriptPackageVersion the version the scripts belong to.
     * @return <code>List</code> the scripts of the given version.
     */
    public List<Script> getScriptsByVersion(ScriptPackageVersion scriptPackageVersion) {
    	List scripts = (List)getJdbcTemplate().query(SELECT_SCRIPT_BY_VERSION_ID, new Object[] { Long.valueOf(scriptPackageVersion.getId())},
    	    		new RowMapperResultSetExtractor(new ScriptRowMapper()));

    	if(scripts == null){
    		scripts = new ArrayList();
    	}

        Iterator scriptIterator = scripts.iterator();

        while(scriptIterator.hasNext()){
            Script lclscript = (Script)scriptIterator.next();
            lclscript.setScriptPackageVersion(scriptPackageVersion);
        }

        return scripts;
    }

    /**
     * Promote a given version to production.
     * @param scriptPackageId a Script Package id.
     * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#promoteVersionToProduction(long)
     */
    public void promoteVersionToProduction(long scriptPackageId) {
        //get the current script package version
        long currentVersionId = getProductionScriptPackageVersionId(scriptPackageId);

        if(currentVersionId == -1){
            //no version is in production yet
            getJdbcTemplate().update(PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION,
                new Object[] {new Long(scriptPackageId)}, new int[] {Types.BIGINT});
            return;
        }

        getJdbcTemplate().update(PROMOTE_SCRIPT_PACKAGE_VERSION,
                new Object[] {new Long(scriptPackageId), new Long(currentVersionId), new Long(scriptPackageId), new Long(currentVersionId) }, new int[] {Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT});
    }

    /**
     * Get script package version id that is currently in production state, if there is no such id, -1 is returned.
     * @param scriptPackageId the script package to that the specified id belongs to.
     * @return the packagerVersionId in production, if exits, -1 otherwise
     */
    private long getProductionScriptPackageVersionId(long scriptPackageId){
        //make sure there can be only one
        long productionCount = getJdbcTemplate().queryForLong(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT, new Object[] {new Long(scriptPackageId)});
        if(productionCount == 1){
            return getJdbcTemplate().queryForLong(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION, new Object[] {new Long(scriptPackageId)});
        }

        return -1;
    }

    /**
     * Check out a script package version to development mode: loads the script package version with the given id,
     * sets its status to development and clears its version.
     * @param id the id of a script package version.
     * @return the loaded script package version in development state.
     */
    public ScriptPackageVersion checkOutScriptPackageVersion(long id) {
        ScriptPackageVersionImpl toEdit = (ScriptPackageVersionImpl)getScriptPackageVersion(id);
        toEdit.setStatus(ScriptPackageVersionStatus.DEVELOPMENT);
        toEdit.setVersion("");
        return toEdit;
    }

    /**
     * Returns the revision number for a new version of a Script Package.
     * @param scriptPackageID a package to get the next revision for.
     * @return long the next revision of the version
     */
    private long getNextRevisionNumber(long scriptPackageID){
        return getJdbcTemplate().queryForLong(GET_NEXT_REVISION_NUMBER, new Object[] {new Long(scriptPackageID)});
    }

    /**
     * Reads the next id from the id sequence and increments the sequence.
     * The sequence query depends on the type of database the data source connects to.
     * @return the next asset identification number available for use.
     */
    private long getNewID(){
        String url;
        if(this.getDataSource() instanceof BasicDataSource){
            url = ((BasicDataSource)this.getDataSource()).getUrl();
        }else{
            url = ((TelviRoDataSource) this.getDataSource()).getUrl();
        }

        int indexOfType = url.indexOf(SEQ_SUFFIXES[0]);
        String suffix;

        if(indexOfType >= 0){
            suffix = SEQ_SUFFIXES[1];
            //grabbing the number and incrementing it takes two statements
        }else{
            suffix = SEQ_SUFFIXES[2];
        }

        long id = getJdbcTemplate().queryForLong(SELECT_NEXT_SEQ_ID + suffix);
        //increment it
        getJdbcTemplate().update(UPDATE_ID_SEQUENCES);

        return id;
    }

    /**
     * @return the internal <code>LogProxy</code> instance.
     */
    private LogProxy getLogProxy(){
        return logProxy;
    }//getLogProxy()

    /*
     * Rowmappers
     */
      
    class ScriptPackageVersionRowMapper implements RowMapper{
        
        public Object mapRow(ResultSet resultSet, int param) throws SQLException {
            LobHandler lobHandler = new DefaultLobHandler();                  
            ScriptPackageVersionImpl impl = new ScriptPackageVersionImpl();
            impl.setId(resultSet.getLong(1));
            impl.setVersion(resultSet.getString(2));
            impl.setStatus(ScriptPackageVersionStatus.valueOf(resultSet.getString(3)));
            impl.setNotes(lobHandler.getClobAsString(resultSet, 4));
            impl.setRevision(resultSet.getLong(5));
            return impl;
        }
    }//ScriptPackageVersionRowMapper
    
    class ScriptPackageRowMapper implements RowMapper{
        
        public Object mapRow(ResultSet resultSet, int param) throws SQLException {         
            ScriptPackage scriptPackage  = new ScriptPackageImpl();
            scriptPackage.setId(resultSet.getLong(1));
            scriptPackage.setName(resultSet.getString(2));
            scriptPackage.setType(ScriptPackageType.valueOf(resultSet.getString(3)));
            scriptPackage.setDescription(resultSet.getString(4));
            return scriptPackage;
        }
    }//ScriptPackageRowMapper
    
    class ScriptRowMapper implements RowMapper{
        
        public Object mapRow(ResultSet resultSet,int param) throws SQLException {
            LobHandler lobHandler = new DefaultLobHandler();
            ScriptImpl moo = new ScriptImpl();
            moo.setId(resultSet.getLong(1));
            moo.setType(ScriptType.valueOf(resultSet.getString(2)));
            moo.setName(resultSet.getString(3));
            moo.setNotes(resultSet.getString(4));
            moo.setCode(lobHandler.getClobAsString(resultSet,5));
            String xmlActions = lobHandler.getClobAsString(resultSet, 6);

            if((xmlActions != null) && (xmlActions.length() > 0)){
                //present so we have actions to set.
                moo.setActions((List)ActionFactory.getXstream().fromXML(xmlActions));
            }
            
            return moo;
        }
                   
    }//ScriptRowMapper

    /*
     * Decoding of the masked string constants.
     */

    private static char[] toMaskedChars( String s )
    {
        char[] retVal = s.toCharArray();

        if( retVal.length == 1 )
        {
            retVal[0] = (char)( 'A' ^ retVal[0] );
        }

        return retVal;
    }//toMaskedChars();

    private static String fromMaskedChars( char[] chars )
    {
        for( int i = 0; i < chars.length; i++ )
        {
            switch( i % 5 )
            {
                case 0: chars[i] = (char)( ( 'a' - 1 ) ^ chars[i] );
                break;
                case 1: chars[i] = (char)( 8 ^ chars[i] );
                break;
                case 2: chars[i] = (char)( 2 ^ chars[i] );
                break;
                case 3: chars[i] = (char)( 15 ^ chars[i] );
                break;
                default: chars[i] = (char)( 'A' ^ chars[i] );
                break;
            }
        }

        return new String( chars ).intern();
    }//fromMaskedChars();
}
