/*
 * Imports script packages from XML and stores them through a lazily built JDBC DAO, which also
 * serves the other package, version and script operations. An import parses the stream into
 * packages, each holding a set of versions, each holding scripts. Each version is then checked in:
 * the package is saved or updated by organization and name, then the version, then its scripts. A
 * version marked PRODUCTION is stored as DEVELOPMENT and promoted only after all versions of its
 * package are checked in. The XPath fragments used by the parser are unmasked once, when the class
 * loads.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.dao.ScriptPackageAdminDAO;
import com.mitebex.apex.dao.jdbc.ScriptPackageAdminDAOImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.foundation.FoundationObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides the operations to manage and import script packages.
 *
 */
public class ScriptPackageServiceImpl extends FoundationObject implements ScriptPackageService {

	/**
	 * Built on first use by getScriptPackageAdminDAO unless injected through the setter first.
	 */
	private ScriptPackageAdminDAO scriptPackageAdminDAO;
	private DataSource dataSource;

	/**
	 * The first call creates the JDBC DAO with whatever data source is set at that moment. A later
	 * setDataSource call does not reach a DAO that already exists, so the data source must be set
	 * before the first call.
	 */
	public ScriptPackageAdminDAO getScriptPackageAdminDAO() {
		if(scriptPackageAdminDAO == null){
			ScriptPackageAdminDAOImpl scriptPackageAdminDAOImpl = new ScriptPackageAdminDAOImpl();
			scriptPackageAdminDAOImpl.setDataSource(this.getDataSource());
			scriptPackageAdminDAO = scriptPackageAdminDAOImpl;
		}
		return scriptPackageAdminDAO;
	}

	public void setScriptPackageAdminDAO(ScriptPackageAdminDAO scriptPackageAdminDAO) {
		this.scriptPackageAdminDAO = scriptPackageAdminDAO;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Rejects a null version, a version with no package, or a null script collection. An empty
	 * collection is accepted and saves no scripts.
	 */
	@Override
	public void checkInScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
		if(scriptPackageVersion == null){
			throw new TelviRoNullArgumentException(logString(ModelLogMessages.INVALID_CH_NULL_VER));
		}
		if(scriptPackageVersion.getScriptPackage() == null){
			throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_CH_PACK_VER));
		}
		if(scriptPackageVersion.getScripts() == null){
			throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_CH_NULL_SC));
		}

		// The package goes first so that, when it is unchanged, it picks up its stored id before
		// the version that refers to it is saved. Scripts are saved after their version for the
		// same reason.
		addOrUpdateScriptPackage(scriptPackageVersion.getScriptPackage());
		getScriptPackageAdminDAO().saveScriptPackageVersion(scriptPackageVersion);

		for(Script script: scriptPackageVersion.getScripts()){
			getScriptPackageAdminDAO().saveScript(script);
		}
	}

	/**
	 * Looks the package up by organization id and name. It inserts when nothing is found, updates
	 * when a stored field differs, and otherwise only copies the stored id onto the given object.
	 * A null organization is not checked here and fails on the getId call.
	 */
	@Override
	public void addOrUpdateScriptPackage(ScriptPackage scriptPackage) {
		if(scriptPackage == null){
			throw new TelviRoNullArgumentException(logString(ModelLogMessages.INVALID_ADD_NULL_SPACK));
		}

		ScriptPackageMetaData scriptPackageMetaData = getScriptPackageAdminDAO().getScriptPackageMetaData(scriptPackage.getOrganization().getId(), scriptPackage.getName());
		if(scriptPackageMetaData == null){
			getScriptPackageAdminDAO().saveScriptPackage(scriptPackage);
			return;
		}

		if(isPackageDifferent(scriptPackage, scriptPackageMetaData)){
			getScriptPackageAdminDAO().updateScriptPackage(scriptPackage.getOrganization().getId(), scriptPackageMetaData.getName(), scriptPackage);
			return;
		}
		else{
			// Nothing is written in this case, but the caller's object now carries the stored id
			// for later saves.
			scriptPackage.setId(scriptPackageMetaData.getId());
		}

	}

	@Override
	public Collection<ScriptPackageMetaData> getAvailableScriptPackages() {
		return getScriptPackageAdminDAO().getScriptPackagesMetaData();
	}

	@Override
	public Collection<ScriptPackageVersionMetaData> getScriptPackageVersions(long scriptPackageId) {
		return getScriptPackageAdminDAO().getMetaDataForScriptPackageVersion(scriptPackageId);
	}

	@Override
	public ScriptPackageVersion checkOutScriptPackageVersion(long scriptPackageVersionId) {
		ScriptPackageVersion version = null;
		version = getScriptPackageAdminDAO().checkOutScriptPackageVersion(scriptPackageVersionId);
		if(version == null){
			return null;
		}
		return version;
	}

	/**
	 * A ScriptPackage is passed in as the updated side, so it is used here through its
	 * ScriptPackageMetaData view. Names and descriptions are compared ignoring case, so "Alpha"
	 * and "ALPHA" count as the same. Type is compared by identity.
	 */
	private boolean isPackageDifferent(ScriptPackageMetaData updatedPackage, ScriptPackageMetaData currentPackageMetaData){
		if(!updatedPackage.getName().equalsIgnoreCase(currentPackageMetaData.getName())){
			return true;
		}
		if(updatedPackage.getType() != currentPackageMetaData.getType()){
			return true;
		}
		// Both descriptions null counts as equal. A null new description against a stored one
		// counts as different. A non-null new description against a null stored one also counts as
		// different, because equalsIgnoreCase(null) returns false.
		if(updatedPackage.getDescription() == null && currentPackageMetaData.getDescription() != null || 
				updatedPackage.getDescription() != null && !updatedPackage.getDescription().equalsIgnoreCase(currentPackageMetaData.getDescription())){
			return true;
		}
		return false;
	}

	@Override
	public void promoteScriptPackageVersionToProduction(long newProductionVersionId) {
		getScriptPackageAdminDAO().promoteVersionToProduction(newProductionVersionId);
	}
	
	/**
	 * Saves directly, without the name lookup that addOrUpdateScriptPackage does first.
	 */
	@Override
	public void addNewScriptPackage(ScriptPackage scriptPackage) {
		getScriptPackageAdminDAO().saveScriptPackage(scriptPackage);
	}

	/**
	 * Populates a ScriptPackageVersion from the given source XML at the given node and returns it.
	 * 
	 * @param xmlSource			An XML document containing ScriptPackageVersion data
	 * @param nodeLocationXPath	The location within the XML source where the ScriptPackageVersion data is
	 * @param scriptPackage		The ScriptPackage that this version will belong to
	 * 
	 * @return The generated ScriptPackageVersion
	 * 
	 * @see ScriptPackageVersion
	 * @throws XPathExpressionException 
	 */
	private ScriptPackageVersion parseScriptPackageVersion(Document xmlSource, String nodeLocationXPath, ScriptPackage scriptPackage) throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		String temp = null;
		ScriptPackageVersion version = new ScriptPackageVersionImpl();

		version.setScriptPackage(scriptPackage);
		version.setScriptPackageName(scriptPackage.getName());

		// Status goes through Enum.valueOf and revision through Long.parseLong. Text that matches
		// no constant, or is not a number, throws, and the exception reaches importScriptPackages.
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[10]).evaluate(xmlSource)) != null){
			version.setVersion(temp);
		}
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[9]).evaluate(xmlSource)) != null){
			version.setStatus(ScriptPackageVersionStatus.valueOf(temp));
		}

		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[6]).evaluate(xmlSource)) != null){
			version.setRevision(Long.parseLong(temp));
		}
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[7]).evaluate(xmlSource)) != null){
			version.setNotes(temp);
		}

		String baseXpath = nodeLocationXPath + STRINGS[8];
		NodeList scriptNodes = (NodeList) xPath.evaluate(baseXpath, xmlSource, XPathConstants.NODESET);
		// i runs from 1 up to the number of matched nodes and is appended as text to the base
		// path. The scripts of every matched group are merged into this one version.
		for (int i = 1; i <= scriptNodes.getLength(); i++) {
			List<Script> scripts = parseScripts(xmlSource, baseXpath + "" + i + "", version); 
			for(Script script: scripts){
				version.addScript(script);
			}
		}

		return version;
	}

	/**
	 * Populates all Scripts for a single ScriptPackage version from the given source XML at the given node and returns a List of them.
	 * 
	 * @param xmlSource			An XML document containing Script data
	 * @param nodeLocationXPath	The location within the XML source where the Script data is
	 * @param scriptPackageVersion	The ScriptPackageVersion that this Script will belong to
	 * 
	 * @return The generated List<Script>
	 * 
	 * @see ScriptPackage
	 * @throws XPathExpressionException 
	 */	
	private List<Script> parseScripts(Document xmlSource, String nodeLocationXPath, ScriptPackageVersion scriptPackageVersion) throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

		Script script;
		String temp = null;
		List<Script> scripts = new ArrayList<Script>(); 
		ScriptType commonScriptType = null;

		// The type is read once per group and applied to every script in that group. Enum.valueOf
		// throws on unknown text.
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[3]).evaluate(xmlSource)) != null){
			commonScriptType = ScriptType.valueOf(temp);
		}

		String baseXpath = nodeLocationXPath + STRINGS[4];
		NodeList scriptNodes = (NodeList) xPath.evaluate(baseXpath, xmlSource, XPathConstants.NODESET);

		for (int i = 1; i <= scriptNodes.getLength(); i++) {
			script = new ScriptImpl();
			if((temp = (String)xPath.compile(baseXpath + "" + i + STRINGS[1]).evaluate(xmlSource)) != null){
				script.setName(temp);
			}
			if((temp = (String)xPath.compile(baseXpath + "" + i + STRINGS[2]).evaluate(xmlSource)) != null){
				script.setNotes(temp);
			}
			if((temp = (String)xPath.compile(baseXpath + "" + i + STRINGS[5]).evaluate(xmlSource)) != null){
				script.setCode(temp);
			}
			
			if(commonScriptType != null){
				script.setType(commonScriptType);
			}
			
			// Each script keeps a back reference to its version, which checkInScriptPackageVersion
			// relies on when it saves scripts one by one.
			script.setScriptPackageVersion(scriptPackageVersion);
			scripts.add(script);
		}

		return scripts;
	}

	/**
	 * Populates a ScriptPackage from the given source XML at the given node and returns it.
	 * 
	 * @param xmlSource			An XML document containing ScriptPackage data
	 * @param nodeLocationXPath	The location within the XML source where the ScriptPackage data is
	 * 
	 * @return The generated ScriptPackage
	 * 
	 * @see ScriptPackage
	 * @throws XPathExpressionException 
	 */
	private ScriptPackage parseScriptPackage(Document xmlSource, String nodeLocationXPath) throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

		ScriptPackage scriptPackage = new ScriptPackageImpl();
		String temp = null;

		// Uses the same fragment index as the script type in parseScripts, but here the result is
		// read as a ScriptPackageType.
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[3]).evaluate(xmlSource)) != null){
			scriptPackage.setType(ScriptPackageType.valueOf(temp));
		}

		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[12]).evaluate(xmlSource)) != null){
			scriptPackage.setDescription(temp);
		}
		if((temp = (String)xPath.compile(nodeLocationXPath + STRINGS[11]).evaluate(xmlSource)) != null){
			scriptPackage.setName(temp);
		}

		String baseXpath = nodeLocationXPath + STRINGS[13];
		NodeList versionNodes = (NodeList) xPath.evaluate(baseXpath, xmlSource, XPathConstants.NODESET);
		List<ScriptPackageVersion> versions = new ArrayList<ScriptPackageVersion>();
		// Each parsed version gets this package as its parent.
		for (int i = 1; i <= versionNodes.getLength(); i++) {
			versions.add(parseScriptPackageVersion(xmlSource, baseXpath + "" + i + "", scriptPackage));
		}

		// Copying into a HashSet drops the document order. It also merges versions that are equal
		// under their equals and hashCode, so the import iterates versions in no fixed order.
		scriptPackage.setVersions(new HashSet<ScriptPackageVersion>(versions));

		return scriptPackage;
	}

	/**
	 * Reads in an XML document and parses all ScriptPackage data contained within it.
	 * 
	 * @param xmlInputData	A stream with an XML containing ScriptPackage data
	 * 
	 * @return A List of generated ScriptPackage objects
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * 
	 * @see ScriptPackage
	 */
	private List<ScriptPackage> parseXMLExport(InputStream xmlInputData) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		List<ScriptPackage> scriptPackages = new ArrayList<ScriptPackage>();
		// setFeature throws ParserConfigurationException if the parser does not support a feature,
		// and that exception ends the whole import.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setValidating(false);
		documentBuilderFactory.setNamespaceAware(false);
		// Keep the parser from resolving external entities and DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document xmlSource = documentBuilder.parse(xmlInputData);

		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		NodeList scriptPackageNodes = (NodeList) xPath.evaluate(XPATH_SCRIPT_PACKAGE_QUERY, xmlSource, XPathConstants.NODESET);

		// One package is parsed per node matched by the package query. i is appended to the first
		// fragment to build the path for each package.
		for (int i = 1; i <= scriptPackageNodes.getLength(); i++) {
			scriptPackages.add(parseScriptPackage(xmlSource, STRINGS[0] + i + ""));
		}

		return scriptPackages;
	}

	/**
	 * Returns true only if parsing and every check-in and promotion finish without an exception.
	 * Any exception stops the loop, is printed, and yields false. Check-ins done before the
	 * failure are not undone here.
	 */
	@Override
	public boolean importScriptPackages(Organization organization, InputStream xmlInputData) {
		boolean success = true;

		try {
			List<ScriptPackage> scriptPackages = parseXMLExport(xmlInputData);
			for(ScriptPackage scriptPackage: scriptPackages){
				scriptPackage.setOrganization(organization);
				ScriptPackageVersion productionVersion = null;
				// Each package is assigned the caller's organization before any version is checked
				// in, because addOrUpdateScriptPackage looks packages up by organization id.
				for(ScriptPackageVersion version: scriptPackage.getVersions()){
					if(version.getStatus() == ScriptPackageVersionStatus.PRODUCTION){
						productionVersion = version;
						// The status is reset before check-in so the version is stored as
						// DEVELOPMENT. Only promoteScriptPackageVersionToProduction moves it back.
						// If several versions are marked PRODUCTION, the last one in iteration
						// order is the one promoted.
						version.setStatus(ScriptPackageVersionStatus.DEVELOPMENT);
					}
					checkInScriptPackageVersion(version);
				}
				if(productionVersion != null){
					// Promotion uses the id the version object holds after its check-in.
					promoteScriptPackageVersionToProduction(productionVersion.getId());
				}
			}
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Constants used to parse the XML data when importing ScriptPackages
	 */
	private final static String XPATH_SCRIPT_PACKAGE_QUERY;
	/**
	 * Filled once, in the static block below. Each parser method appends these entries to an XPath
	 * prefix by index.
	 */
	private final static String[] STRINGS;

	// The constants are stored masked and unmasked when the class is loaded
	static {
		// Runs once, when the class loads, so every parse reuses the same unmasked strings.
		XPATH_SCRIPT_PACKAGE_QUERY = unmask("");
		STRINGS = new String[] {
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask(""),
				unmask("")
		};
	}

	/**
	 * XORs each character with one of five fixed values chosen by position modulo 5. For example,
	 * the character at index 7 uses 7 % 5 = 2, so the value 16. XOR undoes itself, so applying the
	 * same values twice returns the input. The result is interned, so equal results share one
	 * instance.
	 */
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 16;
				break;
			case 3:
				key = 119;
				break;
			default:
				key = 126;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
