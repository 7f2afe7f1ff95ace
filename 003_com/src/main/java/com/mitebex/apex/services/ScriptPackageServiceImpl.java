/*
 * Imports, stores and retrieves script packages, with their versions and scripts, through an admin
 * DAO that is created lazily. An XML export is read with DOM and XPath: parseXMLExport finds each
 * package node, parseScriptPackage reads the package fields and its versions, and
 * parseScriptPackageVersion reads each version's scripts through parseScripts.
 * importScriptPackages then attaches the organization and checks in every version, which saves the
 * package, then the version, then its scripts. It promotes the production version last. Every
 * XPath is built by joining a parent path, a fragment from the static table made by decode, and
 * often a 1-based position number.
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

public class ScriptPackageServiceImpl extends FoundationObject implements ScriptPackageService {
	private static final String XPATH_SCRIPT_PACKAGE_QUERY;
	/**
	 * Either injected through the setter or built on the first getScriptPackageAdminDAO call;
	 * every service method reaches the DAO through that getter.
	 */
	private ScriptPackageAdminDAO scriptPackageAdminDAO;
	private DataSource dataSource;
	/**
	 * Fourteen XPath fragments, indexes 0 to 13, filled once in the static block; the parse
	 * methods pick them by index.
	 */
	private static final String [] STRINGS;

	public ScriptPackageAdminDAO getScriptPackageAdminDAO() {
		ScriptPackageAdminDAOImpl dao;
		// The DAO gets whatever data source is set at its first use, so the data source must be
		// set before the first call. A later setDataSource call does not reach a DAO that already
		// exists.
		if (this.scriptPackageAdminDAO == null) {
			dao = new ScriptPackageAdminDAOImpl();
			dao.setDataSource(this.getDataSource());

			this.scriptPackageAdminDAO = dao;
		}

		return this.scriptPackageAdminDAO;
	}

	public void setScriptPackageAdminDAO(ScriptPackageAdminDAO scriptPackageAdminDAO) {
		this.scriptPackageAdminDAO = scriptPackageAdminDAO;
	}

	public DataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void checkInScriptPackageVersion(ScriptPackageVersion checkedIn) {
		// All three checks run before anything is written, so a rejected version leaves the store
		// untouched.
		if (checkedIn == null) 
			throw new TelviRoNullArgumentException(this.logString(ModelLogMessages.INVALID_CH_NULL_VER));
		if (checkedIn.getScriptPackage() == null) 
			throw new TelviRoInvalidArgumentException(this.logString(ModelLogMessages.INVALID_CH_PACK_VER));
		if (checkedIn.getScripts() == null) 
			throw new TelviRoInvalidArgumentException(this.logString(ModelLogMessages.INVALID_CH_NULL_SC));

		// The package is stored or matched first, so it holds its database id before the version
		// and then each script are saved.
		this.addOrUpdateScriptPackage(checkedIn.getScriptPackage());

		this.getScriptPackageAdminDAO().saveScriptPackageVersion(checkedIn);

		for (Script s : checkedIn.getScripts()) {
			this.getScriptPackageAdminDAO().saveScript(s);
		}
	}


	@Override
	public void addOrUpdateScriptPackage(ScriptPackage scriptPackage) {
		if (scriptPackage == null)
			throw new TelviRoNullArgumentException(this.logString(ModelLogMessages.INVALID_ADD_NULL_SPACK));

		// The lookup needs the organization id, so the package must already have an organization,
		// as importScriptPackages sets it.
		ScriptPackageMetaData current = this.getScriptPackageAdminDAO().getScriptPackageMetaData(scriptPackage.getOrganization().getId(), scriptPackage.getName());

		if (current == null) {
			this.getScriptPackageAdminDAO().saveScriptPackage(scriptPackage);
			return;
		}

		// The update is keyed by the stored name. A package whose name differs only in case, or
		// whose type or description changed, gets the incoming values written over the stored row.
		if (isPackageDifferent(scriptPackage, current)) {
			this.getScriptPackageAdminDAO().updateScriptPackage(scriptPackage.getOrganization().getId(), current.getName(), scriptPackage);
			return;
		}


		//takes the id from the current db record. scriptPackage did not have it so it will be reloaded
		scriptPackage.setId(current.getId());

	}

	@Override
	public Collection<ScriptPackageMetaData> getAvailableScriptPackages() {
		return this.getScriptPackageAdminDAO().getScriptPackagesMetaData();
	}

	@Override
	public Collection<ScriptPackageVersionMetaData> getScriptPackageVersions(long scriptPackageId) {
		return this.getScriptPackageAdminDAO().getMetaDataForScriptPackageVersion(scriptPackageId);
	}

	@Override
	public ScriptPackageVersion checkOutScriptPackageVersion(long scriptPackageVersionId) {
		// A null from the DAO is handed back unchanged, so callers must handle a missing version.
		ScriptPackageVersion current = this.getScriptPackageAdminDAO().checkOutScriptPackageVersion(scriptPackageVersionId);

		if (current == null)
			return null;

		return current;
	}

	private boolean isPackageDifferent(ScriptPackageMetaData scriptPackage, ScriptPackageMetaData metaData) {
		// Names are compared ignoring case, so "Billing" and "billing" count as the same package.
		if (!scriptPackage.getName().equalsIgnoreCase(metaData.getName()))
			return true;

		if (scriptPackage.getType() != metaData.getType())
			return true;

		// If both descriptions are null, they match. If only the incoming one is null, the package
		// differs. If only the stored one is null, equalsIgnoreCase(null) is false, so the package
		// also differs.
		if (scriptPackage.getDescription() == null && metaData.getDescription() != null) {
			return true;
		} else if (scriptPackage.getDescription() != null && !scriptPackage.getDescription().equalsIgnoreCase(metaData.getDescription()))
			return true;

		return false;
	}

	@Override
	public void promoteScriptPackageVersionToProduction(long scriptPackageVersionID) {
		this.getScriptPackageAdminDAO().promoteVersionToProduction(scriptPackageVersionID);
	}

	@Override
	public void addNewScriptPackage(ScriptPackage scriptPackage) {
		this.getScriptPackageAdminDAO().saveScriptPackage(scriptPackage);
	}

	private ScriptPackageVersion parseScriptPackageVersion(Document xmlDoc, String path, ScriptPackage scriptPackage) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();

		ScriptPackageVersion scriptPackageVersion = new ScriptPackageVersionImpl();
		scriptPackageVersion.setScriptPackage(scriptPackage);
		scriptPackageVersion.setScriptPackageName(scriptPackage.getName());

		String compiledPath;
		// Each field's path is the version's own path with a fixed fragment appended, so all
		// fields are read from the same version node.
		compiledPath = path + "" + STRINGS[9];
		String version =  xPath.compile(compiledPath).evaluate(xmlDoc);
		if (version != null)
			scriptPackageVersion.setVersion(version);

		compiledPath = path + "" + STRINGS[10];
		String status =  xPath.compile(compiledPath).evaluate(xmlDoc);
		// A status text that names no ScriptPackageVersionStatus constant makes valueOf throw
		// IllegalArgumentException, and importScriptPackages catches it and reports failure.
		if (status != null)
			scriptPackageVersion.setStatus(ScriptPackageVersionStatus.valueOf(status));

		compiledPath = path + "" + STRINGS[7];
		String revision =  xPath.compile(compiledPath).evaluate(xmlDoc);
		// A revision that is not a whole number makes Long.parseLong throw NumberFormatException,
		// with the same result.
		if (revision != null)
			scriptPackageVersion.setRevision(Long.parseLong(revision));

		compiledPath = path + "" + STRINGS[8];
		String notes =  xPath.compile(compiledPath).evaluate(xmlDoc);
		if (notes != null)
			scriptPackageVersion.setNotes(notes);


		String scriptsPath = path + "" + STRINGS[6];
		NodeList scriptNodeList = (NodeList) xPath.evaluate(scriptsPath, xmlDoc, XPathConstants.NODESET);
		// The loop counts from 1 to the node count, matching XPath's 1-based positions. Each count
		// is appended to the scripts path, so node group j is read by its own parseScripts call.
		for (int j = 1; j <= scriptNodeList.getLength(); j++) {
			for (Script s : this.parseScripts(xmlDoc, scriptsPath + ""+ j + "",  scriptPackageVersion)) {
				scriptPackageVersion.addScript(s);
			}
		}

		return scriptPackageVersion;
	}

	private List<Script> parseScripts(Document xmlDoc, String path, ScriptPackageVersion scriptPackageVersion) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();

		List<Script> results = new ArrayList<Script>();
		ScriptType type = null;


		String compiledPath;
		compiledPath = path + "" + STRINGS[4];
		String tempType =  xPath.compile(compiledPath).evaluate(xmlDoc);
		// The type is read once per group, and every script built below inherits it.
		if (tempType != null)
			type = ScriptType.valueOf(tempType);


		compiledPath = path + "" + STRINGS[3];

		NodeList nodeList = (NodeList) xPath.evaluate(compiledPath, xmlDoc, XPathConstants.NODESET);
		// One ScriptImpl is made per matched node. For node 2, each field path is path, then
		// STRINGS[3], then 2, then that field's fragment.
		for (int i = 1; i <= nodeList.getLength(); i++) {
			Script script = new ScriptImpl();


			compiledPath = path + "" + STRINGS[3] + ""+ i + STRINGS[5];
			String name =  xPath.compile(compiledPath).evaluate(xmlDoc);
			if (name != null)
				script.setName(name);

			compiledPath = path + ""+ STRINGS[3] + i + STRINGS[1];
			String notes =  xPath.compile(compiledPath).evaluate(xmlDoc);
			if (notes != null)
				script.setNotes(notes);

			compiledPath = path + ""+STRINGS[3] + i + STRINGS[2];
			String code =  xPath.compile(compiledPath).evaluate(xmlDoc);
			if (code != null)
				script.setCode(code);

			if (type != null)
				script.setType(type);

			// Each script keeps a link to its owning version as well as being added to the
			// version's script list.
			script.setScriptPackageVersion(scriptPackageVersion);

			results.add(script);
		}

		return results;
	}


	private ScriptPackage parseScriptPackage(Document xmlDoc, String path) throws XPathExpressionException {
		List<ScriptPackageVersion> scriptPackageVersionList;
		String compiledPath;
		XPath xPath = XPathFactory.newInstance().newXPath();
		ScriptPackage scriptPackage = new ScriptPackageImpl();

		compiledPath = path + "" + STRINGS[4];
		String type =  xPath.compile(compiledPath).evaluate(xmlDoc);
		// As with status, a type text that names no ScriptPackageType constant throws
		// IllegalArgumentException.
		if (type != null)
			scriptPackage.setType(ScriptPackageType.valueOf(type));


		compiledPath = path + STRINGS[11];
		String description =  xPath.compile(compiledPath).evaluate(xmlDoc);
		if (description != null)
			scriptPackage.setDescription(description);


		compiledPath = path + "" + STRINGS[12];
		String name =  xPath.compile(compiledPath).evaluate(xmlDoc);
		if (name != null)
			scriptPackage.setName(name);

		String scriptPackageVersionNodePath = path + "" + STRINGS[13];
		NodeList scriptPackageVersionNodeList = (NodeList) xPath.evaluate(scriptPackageVersionNodePath, xmlDoc, XPathConstants.NODESET);
		scriptPackageVersionList = new ArrayList<ScriptPackageVersion>();

		for (int j = 1; j <= scriptPackageVersionNodeList.getLength(); j++) {
			// Each version gets the package object itself, which is how
			// checkInScriptPackageVersion later reaches the package to store it.
			ScriptPackageVersion scriptPackageVersion = this.parseScriptPackageVersion(xmlDoc, scriptPackageVersionNodePath + "" + j + "", scriptPackage);
			scriptPackageVersionList.add(scriptPackageVersion);
		}

		// The versions go into a HashSet, so their document order is not kept.
		// importScriptPackages walks them in the set's order.
		scriptPackage.setVersions(new HashSet<ScriptPackageVersion>(scriptPackageVersionList));

		return scriptPackage;
	}


	private List<ScriptPackage> parseXMLExport(InputStream scriptPackageFile) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		List<ScriptPackage> scriptPackages = new ArrayList<ScriptPackage>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		// reject DOCTYPE declarations so no external entities are resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(scriptPackageFile);

		XPath xPath = XPathFactory.newInstance().newXPath();
		// This query only counts the package nodes. Each package is then addressed by its position
		// through the STRINGS[0] prefix.
		NodeList nodeList = (NodeList) xPath.evaluate(XPATH_SCRIPT_PACKAGE_QUERY, doc, XPathConstants.NODESET);
		for (int i = 1; i <= nodeList.getLength(); i++) {
			// For the third package node the path is STRINGS[0] followed by 3.
			String xPathQuery = STRINGS[0] +""+ i + "";
			ScriptPackage sp = this.parseScriptPackage(doc, xPathQuery);
			scriptPackages.add(sp);
		}

		return scriptPackages;

	}

	@Override
	public boolean importScriptPackages(Organization org, InputStream file) {
		// Any exception from parsing or saving sets this flag to false. The method returns false
		// but does not itself undo packages saved before the failure.
		boolean import_success = true;
		try {
			List<ScriptPackage> importedPackages = parseXMLExport(file);
			for (ScriptPackage sp : importedPackages) {
				sp.setOrganization(org);
				ScriptPackageVersion productionVersion = null;
				for (ScriptPackageVersion spv : sp.getVersions()) {
					// A production version is saved as DEVELOPMENT and promoted only after every
					// version of the package has been checked in. If several versions claim
					// PRODUCTION, the last one the loop meets is promoted.
					if (spv.getStatus() == ScriptPackageVersionStatus.PRODUCTION) {
						productionVersion = spv;
						spv.setStatus(ScriptPackageVersionStatus.DEVELOPMENT);
					}
					
					checkInScriptPackageVersion(spv);
				}

				if (productionVersion != null) {
					// The promotion uses the version's id, so the id must be present on the object
					// once checkInScriptPackageVersion has saved it.
					promoteScriptPackageVersionToProduction(productionVersion.getId());
				}
			}
		} catch (Exception e) {
			import_success = false;
			e.printStackTrace();
		}
		return import_success;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends on the index mod 5, so character 6 uses 54 and character 7 uses 110.
			// Applying the same XOR again gives back the original character.
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the JVM's shared instance for equal text.
		return new String(chars).intern();
	}

	static {
		// This runs once at class load, before any instance exists, so the parse methods can use
		// the fragment table and the query without checking for null.
		XPATH_SCRIPT_PACKAGE_QUERY = decode("");
		String[] strings = new String[14];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		STRINGS = strings;
	}
}
