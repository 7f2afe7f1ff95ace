/*
 * Stores and loads script packages, their versions and their scripts through Spring's
 * JdbcTemplate, using three tables linked by keys: SCR_PKGS, SCR_PKG_VERS (joined by PKG_ID) and
 * SCR (joined by VER_ID). Saves must go parent first. saveScriptPackage sets the package id that
 * saveScriptPackageVersion stores as PKG_ID, and that version's id becomes each script's VER_ID in
 * saveScript. Every new primary key in all three tables comes from getNewID, which reads and then
 * increments the one counter kept in SCR_IDS. Loading goes the other way: getScriptPackageVersion
 * maps one version row, then attaches its package and its scripts, and the three inner RowMapper
 * classes turn rows into model objects by column position.
 */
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
import com.mitebex.apex.model.scripts.actions.Action;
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
import java.util.List;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * getJdbcTemplate and getDataSource are inherited. Every statement below binds its parameters by
 * position, so the order of values and of SQL types in each call must match the placeholders.
 */
public class ScriptPackageAdminDAOImpl extends SpringJDBCDAOImpl implements ScriptPackageAdminDAO {
	
	/** The LogProxy instance for logging */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	// The SQL Statements
	private static final String SELECT_SCRIPT_PACKAGES =
		"SELECT " +
		"ID, NAME, TYPE, DESCRION " +
		"FROM SCR_PKGS";
	
	/**
	 * Takes NAME then ORG_ID. getScriptPackageMetaData binds the org id as a String.
	 */
	private static final String SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID =
		"SELECT " +
		"ID, NAME, TYPE, DESCRION " +
		"FROM SCR_PKGS " +
		"WHERE " +
		"NAME = ?" +
		"AND ORG_ID = ?";
	
	/**
	 * Joins a version to its parent package, so one version id yields that package's row.
	 * getScriptPackageByVersion treats zero or several rows as an error.
	 */
	private static final String SELECT_SCRIPT_PACKAGE_BY_VERSION_ID =
		"SELECT " +
		"SP.ID, SP.NAME, SP.TYPE, SP.DESCRION " +
		"FROM SCR_PKGS SP, SCR_PKG_VERS SPV " +
		"WHERE " +
		"SP.ID = SPV.PKG_ID " +
		"AND SPV.ID = ?";
	
	private static final String INSERT_SCRIPT_PACKAGE =
		"INSERT INTO SCR_PKGS " +
		"(ID, NAME, TYPE, DESCRION) " +
		"VALUES " +
		"(?, ?, ?, ?)";
	
	private static final String UPDATE_SCRIPT_PACKAGE =
		"UPDATE SCR_PKGS " +
		"SET NAME = ?, TYPE = ?, DESCRION = ? " +
		"WHERE ID = ?";
	
	private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_ID =
		"SELECT " +
		"ID, VER, STATUS, NOTES, REVISION " +
		"FROM SCR_PKG_VERS " +
		"WHERE " +
		"ID = ?";	
	
	/**
	 * The subquery finds the package that owns the given version, so the count covers every
	 * version of that package, the given one included. Status is compared with the PRODUCTION
	 * constant's toString text.
	 */
	private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT =
		"SELECT COUNT(SPV.ID) " +
		"FROM SCR_PKG_VERS SPV " + 
		"WHERE " +
		"SPV.PKG_ID IN (SELECT SPV2.PKG_ID FROM SCR_PKG_VERS SPV2 WHERE SPV2.ID = ?)  " + 
		"AND SPV.STATUS = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "'";

	/**
	 * Uses the same filter as the count. queryForLong needs exactly one row, which is why
	 * getProductionScriptPackageVersionId runs this only after the count came back as 1.
	 */
	private static final String SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION =
		"SELECT SPV.ID " +
		"FROM SCR_PKG_VERS SPV " +
		"WHERE " +
		"SPV.PKG_ID IN (SELECT SPV2.PKG_ID FROM SCR_PKG_VERS SPV2 WHERE SPV2.ID = ?)  " + 
		"AND SPV.STATUS = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "'";
	
	/**
	 * Selects the same columns in the same order as the by-id query, so
	 * ScriptPackageVersionRowMapper can map both.
	 */
	private static final String SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID =
		"SELECT " +
		"ID, VER, STATUS, NOTES, REVISION " +
		"FROM SCR_PKG_VERS " +
		"WHERE " +
		"PKG_ID = ?";	
	
	private static final String INSERT_SCRIPT_PACKAGE_VERSION =
		"INSERT INTO SCR_PKG_VERS " +
		"(ID, VER, STATUS, NOTES, PKG_ID, REVISION) " +
		"VALUES " +
		"(?, ?, ?, ? , ?, ?)";
	
	private static final String UPDATE_SCRIPT_PACKAGE_VERSION =
		"UPDATE SCR_PKG_VERS " +
		"SET VER = ?, STATUS = ?," +
		"NOTES = ?, REVISION = ? " +
		"WHERE ID = ?";
	
	/**
	 * Takes four parameters: the first two feed the CASE and the last two the IN list, each as
	 * (new id, current id). Example: promoting 7 while 3 is in production sets 7 to PRODUCTION and
	 * 3 to ARCHIVE. If both ids are equal, the first WHEN matches and the row stays PRODUCTION.
	 */
	private static final String PROMOTE_SCRIPT_PACKAGE_VERSION =
		"UPDATE SCR_PKG_VERS " +
		"SET status = " +
		"CASE " +
		" WHEN ID = ? " +
		" THEN 'PRODUCTION' " +
		" WHEN ID = ? " +
		" THEN 'ARCHIVE' END " +
		"WHERE ID IN (?,?)";
	
	/**
	 * Used when the package has no single production version; only the given row changes.
	 */
	private static final String PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION =
		"UPDATE SCR_PKG_VERS " +
		"SET status = 'PRODUCTION'" + 
		"WHERE ID = ?";
	
	/**
	 * Yields the package's highest revision plus one, or 1 if it has no versions yet. Example:
	 * existing revisions 1, 2 and 5 give 6.
	 */
	private static final String GET_NEXT_REVISION_NUMBER = 
		"SELECT CASE WHEN COUNT(REVISION) > 0 THEN MAX(REVISION) + 1 " +
		"   WHEN COUNT(REVISION) = 0 THEN 1 " +
		"   END " +
		"   FROM SCR_PKG_VERS " +
		"   WHERE PKG_ID = ?";
	
	/**
	 * Column order must match ScriptRowMapper: id, type, name, notes, code CLOB, metadata CLOB.
	 */
	private static final String SELECT_SCRIPT_BY_ID =
		"SELECT " +
		"S.ID, S.TYPE, S.NAME, S.NOTES, S.CODE, S.META_DATA " +
		"FROM SCR S " +
		"WHERE S.id = ? ";

	private static final String SELECT_SCRIPT_BY_VERSION_ID =
		"SELECT " +
		"S.ID, S.TYPE, S.NAME, S.NOTES, S.CODE, S.META_DATA " +
		" FROM SCR S " +
		"WHERE S.VER_ID = ? ";
		
	private static final String INSERT_SCRIPT = 
		"INSERT INTO SCR " +
		"(ID, TYPE, NAME, NOTES, CODE, VER_ID, META_DATA) " +
		"VALUES " +
		"(?, ?, ?, ?, ?, ?, ?)";
	
	private static final String UPDATE_SCRIPT = 
		"UPDATE SCR " +
		"SET TYPE = ?, NAME = ?, NOTES = ?, CODE = ? , VER_ID = ? , META_DATA = ?" + 
		"WHERE ID = ?";
	
	/**
	 * Increments every row of SCR_IDS. getNewID reads the counter first, so the value it returns
	 * is the one from before this update.
	 */
	private static final String UPDATE_ID_SEQUENCES =
		"UPDATE SCR_IDS " +
		"SET SEQ_COUNT = (SEQ_COUNT + 1)";
	
	/**
	 * getNewID appends a row-lock clause to this text, hence the trailing space.
	 */
	private static final String SELECT_NEXT_SEQ_ID =
		"SELECT SEQ_COUNT FROM SCR_IDS ";

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageMetaData(long, java.lang.String)
	 */
	public ScriptPackageMetaData getScriptPackageMetaData(long orgId, String name) {
		// Check for Invalid State
		if(name == null) {
			throw new TelviRoNullArgumentException(
					getLogProxy().logString(ModelLogMessages.INVALID_SPACK_NAME));
		}
		
		// A zero or negative org id is rejected, just like a null name.
		if(orgId <= 0) {
			throw new TelviRoNullArgumentException(
					getLogProxy().logString(ModelLogMessages.INVALID_ORG_ID));
		}
		
		// Trim the Name
		name = name.trim();
		
		// Perform the Query
		List<ScriptPackageMetaData> query = (List<ScriptPackageMetaData>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_NAME_AND_ORG_ID,
				new Object[] { name, String.valueOf(orgId)},
				new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));

		// Each name and org id pair should match one row. A single row is returned as the
		// metadata.
		if(query != null && !query.isEmpty()) {
			if(query.size() == 1) {
				return query.get(0);
			} else {
				// Two or more packages with the same trimmed name under one org are reported as a
				// duplicate instead of picking one.
				throw new TelviRoInvalidStateException(
						getLogProxy().logString(ModelLogMessages.DUPLICATE_SPACK_NAME,
								name));
			}
		} 
		
		// No match gives null, which updateScriptPackage turns into an exception.
		return null;
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScriptPackage(com.mitebex.apex.model.scripts.ScriptPackage)
	 */
	public void saveScriptPackage(ScriptPackage scriptPackage) {
		// Check to see if the ScriptPackage is Null
		if(scriptPackage == null) {
			// A null package is rejected before getNewID runs, so no sequence value is used up.
			// Otherwise the new id is inserted and then written back onto the object, where
			// saveScriptPackageVersion later reads it as PKG_ID.
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SPACK));
		}
	
		// Get the New PK
		long newPK = getNewID();
		
		// Perform the Insert
		getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE,
			new Object[]{ 
				new Long(newPK),
				scriptPackage.getName(),
				scriptPackage.getType().toString(),
				scriptPackage.getDescription()
			},
			new int[] {Types.BIGINT,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR}
		);
		
		// Set the New PK on the Object
		scriptPackage.setId(newPK);
	}


	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#updateScriptPackage(long, java.lang.String, com.mitebex.apex.model.scripts.ScriptPackage)
	 */
	public void updateScriptPackage(long orgId, String name,
			ScriptPackage scriptPackage) {
		// Check for Null Names
		if(name == null) {
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK));
		}
		
		// Trim the Names
		name = name.trim();
		
		// Check for a NULL ScriptPackage
		if(scriptPackage == null) {
			// The name is trimmed before this check, so the lookup below uses the trimmed value.
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_1));
		}
		
		// Get the Existing Name
		ScriptPackageMetaData existingPackage = getScriptPackageMetaData(orgId, name);
		// The row to update is found by the old name and org id, while the new name, type and
		// description come from scriptPackage, so this can rename a package.
		if(existingPackage == null) {
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_UPDATE_SPACK_2,
							name));
		}
		
		// Perform the Update
		getJdbcTemplate().update(UPDATE_SCRIPT_PACKAGE,
				new Object[] {
					scriptPackage.getName(),
					scriptPackage.getType().toString(),
					scriptPackage.getDescription(),
					new Long(existingPackage.getId()),
				},
				new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT }		
		);
		
		// Set the Existing ID
		scriptPackage.setId(existingPackage.getId());
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScriptPackageVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
	 */
	public void saveScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
		// Check to see if the ScriptPackageVersion or its Parent is Null
		if(scriptPackageVersion == null) {
			// A version needs its parent package, because the package's id is stored as PKG_ID.
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER));
		}
		
		if(scriptPackageVersion.getScriptPackage() == null) {
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SAVE_SVER_1));
		}
			
		// Create a new LOB Handler
		LobHandler lobHandler = new DefaultLobHandler();
		
		// Get the New PK and Revision Number
		long newPK = getNewID();
		// The revision is computed before the insert, from the versions already stored for the
		// package. Example: if the package has revisions 1 and 2, this version gets 3.
		long revision = getNextRevisionNumber(scriptPackageVersion.getScriptPackage().getId());
		
		// Perform the Insert
		getJdbcTemplate().update(INSERT_SCRIPT_PACKAGE_VERSION,
			new Object[]{ 
				new Long(newPK),
				scriptPackageVersion.getVersion(),
				scriptPackageVersion.getStatus().toString(),
				new SqlLobValue(scriptPackageVersion.getNotes(), lobHandler),
				new Long(scriptPackageVersion.getScriptPackage().getId()),
				new Long(revision)
			},
			new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.BIGINT }
		);
		
		// Set the New PK and Revision Number on the Object
		scriptPackageVersion.setId(newPK);
		// The caller's object gets the same id and revision that were inserted, so it can be
		// passed to saveScript or promoteVersionToProduction.
		scriptPackageVersion.setRevision(revision);		
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#saveScript(com.mitebex.apex.model.scripts.Script)
	 */
	public void saveScript(Script script) {
		// Check to see if the Script or its ScriptPackageVersion is Null
		if(script == null) {
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S));
		}
		// The script's version must already be saved, because its id is stored as VER_ID.
		if(script.getScriptPackageVersion() == null) {
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SAVE_S_1));
		}
		
		// Create a new LOB Handler
		LobHandler lobHandler = new DefaultLobHandler();
		
		// Get the New PK
		long newPK = getNewID();
		
		// Perform the Insert
		getJdbcTemplate().update(INSERT_SCRIPT,
			new Object[]{ 
					new Long(newPK),					
					script.getType().toString(),
					script.getName(),
					script.getNotes(),
					new SqlLobValue(script.getCode(), lobHandler),
					new Long(script.getScriptPackageVersion().getId()),
					new SqlLobValue(script.generateMetaData(), lobHandler)
			},
			new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.CLOB }
		);
		
		// Set the New ID on the Object
		script.setId(newPK);
	}

	/**
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageVersion(long)
	 */
	public ScriptPackageVersion getScriptPackageVersion(long id) {		
		// Loads the version row, then its package and its scripts, and links all three together
		// before returning.
		List<ScriptPackageVersion> scriptPackageVersions = (List<ScriptPackageVersion>)getJdbcTemplate().query(
				SELECT_SCRIPT_PACKAGE_VERSION_BY_ID,
				new Object[] { new Long(id)},
				new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper()));
				
		// Only the first row is used
		if (scriptPackageVersions == null || scriptPackageVersions.isEmpty()) {
			// An unknown id returns null without querying the package or the scripts.
			return null;
		} 
		
		ScriptPackageVersion scriptPackageVersion = scriptPackageVersions.get(0);
		// getScriptPackageByVersion also adds this version to the package's version collection, so
		// the link goes both ways.
		scriptPackageVersion.setScriptPackage(getScriptPackageByVersion(scriptPackageVersion));
		
		// The scripts are copied into a new HashSet because setScripts takes a Set and
		// getScriptsByVersion returns a List.
		Set<Script> scripts = new HashSet<Script>();
		scripts.addAll(this.getScriptsByVersion(scriptPackageVersion));
		scriptPackageVersion.setScripts(scripts);
		
		return scriptPackageVersion;
	}

	/**
	 * Returns the package's versions as bare ScriptPackageVersionImpl objects from the row mapper,
	 * with no package or scripts attached. Unlike the other list getters, the result is not
	 * replaced when null.
	 */
	public List<ScriptPackageVersionMetaData> getMetaDataForScriptPackageVersion(
			long scriptPackageId) {
		List<ScriptPackageVersionMetaData> scriptPackageVersion = (List<ScriptPackageVersionMetaData>) getJdbcTemplate().query(
				SELECT_SCRIPT_PACKAGE_VERSION_BY_PACKAGE_ID,
				new Object[] { new Long(scriptPackageId)},
				new RowMapperResultSetExtractor(new ScriptPackageVersionRowMapper()));
		return scriptPackageVersion;		
	}
	
	
	
	/**
	 * The caller must pass an existing script id. With no matching row, scripts.get(0) throws
	 * IndexOutOfBoundsException. The script's version link is not set here.
	 */
	public Script getScript(long scriptId) {

		List<Script> scripts =(List<Script>) getJdbcTemplate().query(
				SELECT_SCRIPT_BY_ID,
				new Object[] { new Long(scriptId)},
				new RowMapperResultSetExtractor(new ScriptRowMapper()));
		
		return (Script) scripts.get(0);
	}

	/**
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackages()
	 */
	@SuppressWarnings("unchecked")
	public List<ScriptPackage> getScriptPackages() {		
		// Uses the same query and mapper as getScriptPackagesMetaData, so both return
		// ScriptPackageImpl objects.
		List<ScriptPackage> scriptPackages = (List<ScriptPackage>) getJdbcTemplate().query(
			SELECT_SCRIPT_PACKAGES,
			new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));
		if (scriptPackages == null) {
			scriptPackages = new ArrayList<ScriptPackage>(); // return an empty list instead of a null
		}			
		return scriptPackages;
	}

	/**
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackagesMetaData()
	 */
	@SuppressWarnings("unchecked")
	public List<ScriptPackageMetaData> getScriptPackagesMetaData() {		
		// ScriptPackageRowMapper builds ScriptPackage objects, which this method returns typed as
		// metadata.
		List<ScriptPackageMetaData> query = (List<ScriptPackageMetaData>) getJdbcTemplate().query(
			SELECT_SCRIPT_PACKAGES,
			new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));
		
		List<ScriptPackageMetaData> scriptPackages = query;
		if (scriptPackages == null) {
			scriptPackages = new ArrayList<ScriptPackageMetaData>(); // return an empty list instead of a null
		}			
		return scriptPackages;
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptPackageByVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
	 */
	public ScriptPackage getScriptPackageByVersion(
			ScriptPackageVersion scriptPackageVersion) {
		// Perform the Query
		List<ScriptPackage> scriptPackages = (List<ScriptPackage>)getJdbcTemplate().query(SELECT_SCRIPT_PACKAGE_BY_VERSION_ID,
				new Object[] { new Long(scriptPackageVersion.getId())},
				new RowMapperResultSetExtractor(new ScriptPackageRowMapper()));

		// Exactly one package per version is required: no rows and several rows both raise
		// ModelDataException, with different messages.
		if(scriptPackages != null && !scriptPackages.isEmpty()) {
			if(scriptPackages.size() > 1) {
				throw new ModelDataException(
						getLogProxy().logString(ModelLogMessages.TOO_MANY_SPACK,
								scriptPackageVersion.getId()));
			} else {
				ScriptPackage scriptPackage = scriptPackages.get(0);
				// Adds the version to the freshly mapped package's versions. Other versions of the
				// package are not loaded.
				scriptPackage.getVersions().add(scriptPackageVersion);
				return scriptPackage;
			}
		} else {
			throw new ModelDataException(
					getLogProxy().logString(ModelLogMessages.INVALID_SPACK_V1, 
							scriptPackageVersion.getId()));
		}
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#getScriptsByVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
	 */
	public List<Script> getScriptsByVersion(
			ScriptPackageVersion scriptPackageVersion) {
		// Perform the Query
		@SuppressWarnings("unchecked")
		List<Script> scripts = (List<Script>)getJdbcTemplate().query(SELECT_SCRIPT_BY_VERSION_ID,
				new Object[] { new Long(scriptPackageVersion.getId())},
				new RowMapperResultSetExtractor(new ScriptRowMapper()));
		
		// Always returns a list, empty when the version has no scripts.
		if (scripts == null) {
			scripts = new ArrayList<Script>();  // return an empty list instead of a null
		}
		
		// Each mapped script is pointed back at the given version object.
		for(Script script : scripts) {
			script.setScriptPackageVersion(scriptPackageVersion);
		}
		
		return scripts;
	}

	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#promoteVersionToProduction(long)
	 */
	public void promoteVersionToProduction(long scriptPackageVersionId) {  
		
		// Check the Existing Version
		long currentProductionVersionId = -1;
		// -1 means "no single production version": the package has none, or it has more than one.
		currentProductionVersionId = getProductionScriptPackageVersionId(scriptPackageVersionId);
		
		// No Production Version Exists
		if(currentProductionVersionId == -1) {
			// Only the given version becomes PRODUCTION and no other row is archived.
			getJdbcTemplate().update(PROMOTE_FIRST_SCRIPT_PACKAGE_VERSION,
					new Object[] { 
						new Long(scriptPackageVersionId)
					},
					new int[] 
					{ 
						Types.BIGINT
					}
			);			
		} else {
			// The current production version is archived in the same statement that promotes the
			// new one.
			getJdbcTemplate().update(PROMOTE_SCRIPT_PACKAGE_VERSION,
					new Object[] { 
						new Long(scriptPackageVersionId),
						new Long(currentProductionVersionId),
						
						new Long(scriptPackageVersionId),
						new Long(currentProductionVersionId)
					},
					new int[] 
					{ 
						Types.BIGINT, Types.BIGINT,
						Types.BIGINT, Types.BIGINT
					}
			);
		}
	}
	
	/**
	 * Returns the id of the one PRODUCTION version in the given version's package, or -1. Example:
	 * a count of 0 or 2 gives -1, and a count of 1 runs the second query for that id.
	 */
	private long getProductionScriptPackageVersionId(long scriptPackageVersionId) {
		
		long count = getJdbcTemplate().queryForLong(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION_COUNT,
				new Object[] { new Long(scriptPackageVersionId) });
		
		if(count != 1) {
			return -1;
		}
		
		long productionScriptVersionId = getJdbcTemplate().queryForLong(SELECT_PRODUCTION_SCRIPT_PACKAGE_VERSION,
				new Object[] { new Long(scriptPackageVersionId) });
		
		return productionScriptVersionId;
	}
	
	/**
	 * Parse a ResultSet and create a ScriptPackageVersion from its contents
	 */
	class ScriptPackageVersionRowMapper implements RowMapper {

		/**
		 * @see org.springframework.jdbc.core.RowMapper = (rs, rowNum) throws SQLException
		 */
		public Object mapRow(ResultSet rs, int index) throws SQLException {
			// Create a LOB Handler
			LobHandler lobHandler = new DefaultLobHandler();
			
			// Create the Script Package Version
			ScriptPackageVersionImpl scriptPackageVersion = new ScriptPackageVersionImpl();
			// Reads columns by position, so they must stay in the SELECT order: id, version,
			// status, notes, revision.
			scriptPackageVersion.setId(rs.getLong(1));
			scriptPackageVersion.setVersion(rs.getString(2));
			// valueOf needs the stored text to be the exact name of a ScriptPackageVersionStatus
			// constant; any other text throws IllegalArgumentException.
			scriptPackageVersion.setStatus(ScriptPackageVersionStatus.valueOf(rs.getString(3)));
			// Notes are stored as a CLOB and read back as a String through the LOB handler.
			scriptPackageVersion.setNotes(lobHandler.getClobAsString(rs, 4));
			scriptPackageVersion.setRevision(rs.getLong(5));
			
			return scriptPackageVersion;

		}
		
	}
	
	/**
	 * Parse a ResultSet and create a ScriptPackage from its contents
	 */
	class ScriptPackageRowMapper implements RowMapper {

		/**
		 * @see org.springframework.jdbc.core.RowMapper = (rs, rowNum) throws SQLException
		 */
		public Object mapRow(ResultSet rs, int index) throws SQLException {
			// Create a Script Package
			ScriptPackage scriptPackage = new ScriptPackageImpl();
			// Maps id, name, type and description by position, matching the SCR_PKGS selects.
			scriptPackage.setId(rs.getLong(1));
			scriptPackage.setName(rs.getString(2));
			// The TYPE text must be the exact name of a ScriptPackageType constant, or valueOf
			// throws.
			scriptPackage.setType(ScriptPackageType.valueOf(rs.getString(3)));
			scriptPackage.setDescription(rs.getString(4));
			
			return scriptPackage;
		}
		
	}
	
	/** 
	 * Parse a ResultSet and create a Script from its contents
	 */
	class ScriptRowMapper implements RowMapper {

		/**
		 * @see org.springframework.jdbc.core.RowMapper = (rs, rowNum) throws SQLException
		 */
		public Object mapRow(ResultSet rs, int index) throws SQLException {
			// Create a LOB Handler
			LobHandler lobHandler = new DefaultLobHandler();
			
			// Create the Script
			ScriptImpl script = new ScriptImpl();
			script.setId(rs.getLong(1));
			// The TYPE text must be the exact name of a ScriptType constant.
			script.setType(ScriptType.valueOf(rs.getString(2)));
			script.setName(rs.getString(3));
			script.setNotes(rs.getString(4));
			script.setCode(lobHandler.getClobAsString(rs, 5));	
			
			// META_DATA holds what saveScript and updateScript wrote from generateMetaData.
			String metaData = lobHandler.getClobAsString(rs, 6);
			// Null or empty metadata leaves the script's actions unset instead of parsing
			// anything.
			if (metaData != null && metaData.length() > 0) {				
				// The XStream instance from ActionFactory turns the stored XML back into the list
				// of Action objects.
				List<Action> actions = (List<Action>)ActionFactory.getXstream().fromXML(metaData);				
				script.setActions(actions);
			}
			return script;
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#updateScriptPackageVersion(com.mitebex.apex.model.scripts.ScriptPackageVersion)
	 */
	public void updateScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {		
		// Create a new LOB Handler
		LobHandler lobHandler = new DefaultLobHandler();
		
		// Check to see if the Script Package Version is NULL
		if(scriptPackageVersion == null) {
			// All columns, including revision, are overwritten by id. The revision is not
			// recalculated here.
			throw new ModelDataCouldNotSaveOrUpdateException(
					getLogProxy().logString(ModelLogMessages.INVALID_SPACK_V));
		}
		
		// Perform the Update
		getJdbcTemplate().update(UPDATE_SCRIPT_PACKAGE_VERSION,
				new Object[] {
					scriptPackageVersion.getVersion(),
					scriptPackageVersion.getStatus().toString(),
					new SqlLobValue(scriptPackageVersion.getNotes(), lobHandler),
					new Long(scriptPackageVersion.getRevision()),
					new Long(scriptPackageVersion.getId())
				},
				new int[] {Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.BIGINT }
		);		
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#updateScript(com.mitebex.apex.model.scripts.Script)
	 */
	public void updateScript(Script script) {		
		// Create a new LOB Handler
		LobHandler lobHandler = new DefaultLobHandler();

		// Check to see if the Script is NULL
		if(script == null) {
			// The script's version must be set, because its id is written to VER_ID; this also
			// lets an update move a script to another version.
			throw new ModelDataCouldNotSaveOrUpdateException("Cannot persist a NULL Script");
		}
		
		// Perform the Update
		getJdbcTemplate().update(UPDATE_SCRIPT,
				new Object[] {
					script.getType().toString(),
					script.getName(),
					script.getNotes(),
					new SqlLobValue(script.getCode(), lobHandler),
					new Long(script.getScriptPackageVersion().getId()),
					new SqlLobValue(script.generateMetaData(), lobHandler),
					new Long(script.getId())
				},
				new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.CLOB, Types.BIGINT }
		);
	}
	
	/** (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.ScriptPackageAdminDAO#checkOutScriptPackageVersion(long)
	 */
	public ScriptPackageVersion checkOutScriptPackageVersion(
			long scriptPackageVersionId) {
		// Get a the ScriptPackageVersion
		ScriptPackageVersionImpl version = 
			(ScriptPackageVersionImpl)this.getScriptPackageVersion(scriptPackageVersionId);
		
		// Set the Version to DEVELOPMENT
		version.setStatus(ScriptPackageVersionStatus.DEVELOPMENT);
		
		// Clear the version name
		version.setVersion("");
		
		// Return the Version
		return version;
	}
	
	/** 
	 * Determine the Next Logical Revision Number. 
	 * 
	 * @param scriptPackageId The Id for the Script Package
	 * 
	 * @return The Next Revision Number
	 */
	private long getNextRevisionNumber(long scriptPackageId) {	
		// Runs a single aggregate query, so queryForLong always gets one row, even for a package
		// with no versions.
		return getJdbcTemplate().queryForLong(GET_NEXT_REVISION_NUMBER,
				new Object[] { new Long(scriptPackageId) });
	}
	
	/**
	 * Get the new ID
	 * 
	 * @return A new PK
	 */
	private long getNewID() {
		
		// Determine whether or not were using MS SQL Server
		// In the case that we're using MS SQL Server, we have to do 
		// a slightly different query.
		String databaseURL = "";
		// The URL is read from a BasicDataSource, or otherwise from an TelviRoDataSource. Any
		// other DataSource type fails with ClassCastException.
		if(super.getDataSource() instanceof org.apache.commons.dbcp.BasicDataSource){
			databaseURL = ((org.apache.commons.dbcp.BasicDataSource)super.getDataSource()).getUrl();
		} else {
			databaseURL = ((TelviRoDataSource)super.getDataSource()).getUrl();
		}
		String updateLockStmt;
		// Chooses the row-lock syntax by searching the connection URL for "sqlserver": the UPDLOCK
		// table hint there, FOR UPDATE otherwise.
		if (databaseURL.indexOf("sqlserver") >= 0) {
			updateLockStmt = "(UPDLOCK)";
		} else {
			// The lock clause comes right after the table name, so both forms produce a complete
			// SELECT.
			updateLockStmt = "FOR UPDATE";
		}
		
		// Get the current ID with a row lock
		long newPK = getJdbcTemplate().queryForLong(SELECT_NEXT_SEQ_ID + updateLockStmt);
	
		// Increment the Counter
		getJdbcTemplate().update(UPDATE_ID_SEQUENCES);
		
		// Return the new PK
		return newPK;
	}
	
	/**
	 * Used to build the logged message text that is passed to each exception thrown above.
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
}
