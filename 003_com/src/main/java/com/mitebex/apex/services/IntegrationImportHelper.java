/*
 * Reads an XML integration file, checks its format version and its schema, and turns its contents
 * into an event domain with its constants, predicates, response configurations and a business
 * script package for one organization. Both public entry points first call initDocumentReading,
 * which parses the stream and builds the namespace-aware XPath that every later step queries.
 * validateIntegration only checks the file, while importIntegration creates the domain and then
 * fills it step by step. All import steps share the parsed document and the domain created first,
 * so one instance should run one import at a time.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.ResponseConfiguration;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IntegrationImportHelper {
	/**
	 * Set by initDocumentReading on each entry-point call and read by every query method, so no
	 * query may run before a parse has succeeded.
	 */
	private Document xmlInputDocument = null;
	private XPath xpath;
	private final SubscriptionService subscriptionService;
	private final BusinessScriptService businessScriptService;
	private final static Logger logger = Logger
			.getLogger(IntegrationImportHelper.class);
	private static final String IMPORT_EXPORT_NS_PREFIX = "";
	private static final String IMPORT_EXPORT_FILE_VERSION_FORMAT = "";
	private final Organization organization;
	private final EventDomainConstantService eventDomainConstantService;
	/**
	 * Set only by createEventDomain; the later import steps attach their objects to it and would
	 * fail with a NullPointerException if it were still null.
	 */
	private EventDomain createdEventDomain;
	private static final String EXCEPTION_USER_MESSAGE_KEY_GENERAL = "";

	public IntegrationImportHelper(
			SubscriptionService subscriptionService,
			BusinessScriptService businessScriptService,
			Organization organization,
			EventDomainConstantService eventDomainConstantService) {
		this.subscriptionService = subscriptionService;
		this.businessScriptService = businessScriptService;
		this.organization = organization;
		this.eventDomainConstantService = eventDomainConstantService;
	}

	/**
	 * Parse failures of all three kinds become an ImportValidationException with the general
	 * message key and the parser's message. A stream that cannot be parsed therefore never reaches
	 * the version or schema checks.
	 */
	public void validateIntegration(FileInputStream inputStream) {
		try {
			initDocumentReading(inputStream);
		} catch (ParserConfigurationException ex) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, ex.getMessage(), ex);
		} catch (SAXException ex) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, ex.getMessage(), ex);
		}

		// The version is checked before the schema. An unsupported file is reported as a version
		// problem rather than as a list of schema errors.
		validateIntegrationFileVersion();
		validateIntegrationAgainstSchema();
	}

	/**
	 * Reads the version with a compiled XPath expression, logs it and compares the trimmed value
	 * with one fixed expected value. Any mismatch throws an ImportValidationException carrying the
	 * formatted not-supported message.
	 */
	private void validateIntegrationFileVersion() {
		String version = null;
		try {
			// XPathConstants.STRING makes evaluate return the string value of the first matching
			// node, or an empty string when nothing matches.
			XPathExpression expression = xpath.compile(IMPORT_EXPORT_FILE_VERSION_FORMAT);
			version = sanitize((String) expression.evaluate(xmlInputDocument,
					XPathConstants.STRING));

			logger.info(MessageFormat.format(
					LogMessages.INTEGRATION_IMPORT_VERSION.getLogMessage(),
					version));
		} catch (XPathExpressionException ex) {
			throw new ImportValidationException(
					"",
					ex.getMessage(), ex);
		}

		String exportCurrentVersion = "";
		if (!"".equals(version)) {
			String errorMessage = MessageFormat
					.format(LogMessages.INTEGRATION_IMPORT_VERSION_NOT_SUPPORTED
							.getLogMessage(), version);
			throw new ImportValidationException(
					"",
					errorMessage);
		}
	}

	/**
	 * Loads the schema from the classpath through this class's class loader and validates the
	 * already parsed DOM against it. Validation errors arrive as SAXException and are rethrown
	 * with the general message key.
	 */
	private void validateIntegrationAgainstSchema() {
		try {
			SchemaFactory factory = SchemaFactory.newInstance("");
			String schemaFileName = "";
			InputStream schemaStream = getClass().getClassLoader().getResourceAsStream(schemaFileName);
			Schema schema = factory.newSchema(new StreamSource(schemaStream));

			Validator validator = schema.newValidator();

			// Validating the DOMSource reuses the document parsed in initDocumentReading, so the
			// input stream is not read a second time.
			validator.validate(new DOMSource(xmlInputDocument));
		} catch (org.xml.sax.SAXException ex) {
			throw new ImportValidationException(EXCEPTION_USER_MESSAGE_KEY_GENERAL, ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new ImportValidationException(EXCEPTION_USER_MESSAGE_KEY_GENERAL, ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces both shared fields on every call, so a later call discards the document from the
	 * previous one.
	 */
	private void initDocumentReading(InputStream inputStream)
			throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Namespace awareness is needed for the prefixed XPath expressions to match and for
		// getLocalName to return a value in importEventProperties.
		documentBuilderFactory.setNamespaceAware(true);
		// The imported file is untrusted: do not resolve external entities
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		xmlInputDocument = documentBuilder.parse(inputStream);

		XPathFactory xpathFactory = XPathFactory.newInstance();
		xpath = xpathFactory.newXPath();
		// Prefixes used in the XPath expressions are resolved only through
		// ImportExportNamespaceContext.
		xpath.setNamespaceContext(new ImportExportNamespaceContext());
	}

	/**
	 * Checked parse and XPath errors are wrapped by ExceptionUtility with the import-failure
	 * message. Unchecked errors pass through unchanged, such as an IllegalArgumentException from
	 * an enum valueOf on an unknown name.
	 */
	public void importIntegration(InputStream inputStream) {
		try {
			initDocumentReading(inputStream);

			// must create the domain first, as others depend on it!
			createEventDomain();

			// Constants are saved one by one through their service as they are read. The
			// predicates, response configurations and script package are only attached to the
			// domain, and the package alone is then saved in importScriptPackage.
			importEventDomainProperties();
			importEventProperties();
			importResultContribution();
			importScriptPackage();
		} catch (ParserConfigurationException ex) {
			ExceptionUtility.rethrowAsRuntimeWithMessage(LogMessages.FAILURE_IMPORTING_INTEGRATION.getLogMessage(), ex);
		} catch (IOException ex) {
			ExceptionUtility.rethrowAsRuntimeWithMessage(LogMessages.FAILURE_IMPORTING_INTEGRATION.getLogMessage(), ex);
		} catch (SAXException ex) {
			ExceptionUtility.rethrowAsRuntimeWithMessage(LogMessages.FAILURE_IMPORTING_INTEGRATION.getLogMessage(), ex);
		} catch (XPathExpressionException ex) {
			ExceptionUtility.rethrowAsRuntimeWithMessage(LogMessages.FAILURE_IMPORTING_INTEGRATION.getLogMessage(), ex);
		}
	}

	/**
	 * Reads the name, description and integration version from the whole document. An element that
	 * is absent yields an empty string after sanitize.
	 */
	private void createEventDomain() throws XPathExpressionException {
		String domainName = sanitize((String) xpath.evaluate("", xmlInputDocument, XPathConstants.STRING));
		String description = sanitize((String) xpath.evaluate("", xmlInputDocument, XPathConstants.STRING));
		String integrationVersion = sanitize((String) xpath.evaluate("", xmlInputDocument, XPathConstants.STRING));

		// The description and integration version are set on the returned domain after the service
		// creates it.
		createdEventDomain = subscriptionService.createEventDomain(domainName, organization, true);
		createdEventDomain.setDescription(description);
		createdEventDomain.setIntegrationVersion(integrationVersion);
	}

	/**
	 * Each matched node is used as the context for the three relative expressions, which are
	 * compiled once outside the loop rather than once per node.
	 */
	private void importEventDomainProperties() throws XPathExpressionException {
		NodeList nodeList = (NodeList) xpath
				.compile("")
				.evaluate(xmlInputDocument, XPathConstants.NODESET);

		XPathExpression xName = xpath.compile("");
		XPathExpression xDescription = xpath.compile("");
		XPathExpression xValue = xpath.compile("");

		for (int i = 0, len = nodeList.getLength(); i < len; i += 1) {
			Element constantPropertyNode = (Element) nodeList.item(i);
			String name = getStringFromDocument(constantPropertyNode, xName);
			String description = getStringFromDocument(constantPropertyNode, xDescription);
			String value = getStringFromDocument(constantPropertyNode, xValue);

			createEventDomainProperty(name, description, value);
		}
	}

	/**
	 * Evaluates the expression relative to the given node rather than the document root, then
	 * trims the result.
	 */
	private static String getStringFromDocument(Element node,
			XPathExpression expr) throws XPathExpressionException {
		return sanitize((String) expr.evaluate(node, XPathConstants.STRING));
	}

	/**
	 * Maps null to an empty string and trims anything else, so "  abc " becomes "abc".
	 */
	private static String sanitize(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Builds one PredicateImpl per matched node and adds it to the created domain, choosing the
	 * type from the element's local name.
	 */
	private void importEventProperties() throws XPathExpressionException {
		NodeList nodeList = (NodeList) xpath
				.compile("")
				.evaluate(xmlInputDocument, XPathConstants.NODESET);

		XPathExpression xpName = xpath.compile("");
		XPathExpression xpRankingNumber = xpath.compile("");
		XPathExpression xpImportant = xpath.compile("");
		XPathExpression xpRequired = xpath.compile("");
		XPathExpression xpValidateValues = xpath.compile("");
		XPathExpression xpRegularExpression = xpath.compile("");
		XPathExpression xpAllowedValues = xpath.compile("");

		for (int i = 0, len = nodeList.getLength(); i < len; i += 1) {
			Element eventNode = (Element) nodeList.item(i);
			PredicateImpl predicate = new PredicateImpl();
			predicate.setName(getStringFromDocument(eventNode, xpName));
			// XPath NUMBER yields a Double, and intValue truncates it: 3.9 becomes 3. A missing or
			// non-numeric value gives NaN, which intValue turns into 0.
			predicate.setRankingNumber(((Double) xpRankingNumber.evaluate(
					eventNode, XPathConstants.NUMBER)).intValue());
			// Boolean.parseBoolean is true only for "true" in any case, so "TRUE" is true while
			// "yes", "1" or an empty string are false.
			predicate.setImportant(Boolean.parseBoolean(getStringFromDocument(
					eventNode, xpImportant)));
			predicate.setRequired(Boolean.parseBoolean(getStringFromDocument(
					eventNode, xpRequired)));
			predicate.setValidateValues(Boolean.parseBoolean(getStringFromDocument(
					eventNode, xpValidateValues)));

			// A matching local name makes a STRING predicate with a regular expression. Every
			// other element becomes a LIST predicate.
			if ("".equalsIgnoreCase(eventNode.getLocalName())) {
				predicate.setType(CustomType.STRING);
				String regularExpression =  getStringFromDocument(eventNode, xpRegularExpression);
				predicate.setValidateRegularExpression(regularExpression);
			} else {
				// The assert runs only when the JVM has assertions enabled. Otherwise any
				// unmatched element silently becomes a LIST.
				assert "".equalsIgnoreCase(eventNode.getLocalName());
				predicate.setType(CustomType.LIST);
				NodeList allowedValuesNodeList = (NodeList) xpAllowedValues.evaluate(eventNode, XPathConstants.NODESET);
				ArrayList<String> allowedValues = new ArrayList<String>();
				// Allowed values keep the raw text content of each node, without trimming, and
				// stay in document order.
				for (int j = 0, len2 = allowedValuesNodeList.getLength(); j < len2; ++j)
					allowedValues.add(allowedValuesNodeList.item(j).getTextContent());

				predicate.setValues(allowedValues);
			}

			// The second argument to addPredicate is false for every imported predicate.
			createdEventDomain.addPredicate(predicate, false);
		}
	}

	/**
	 * Builds one ResponseConfiguration per response node, links each to the created domain and
	 * replaces the domain's set in one call.
	 */
	private void importResultContribution()
			throws XPathExpressionException {
		XPathExpression xpResponse = xpath.compile("");

		XPathExpression xpShortText = xpath.compile("");
		XPathExpression xpFullText = xpath.compile("");
		XPathExpression xpDigit = xpath.compile("");
		XPathExpression xpContribution = xpath.compile("");

		NodeList nodeList = (NodeList) xpResponse
				.evaluate(xmlInputDocument, XPathConstants.NODESET);
		// A TreeSet without a comparator orders entries by ResponseConfiguration's natural
		// ordering. Two entries that compare as equal keep only the first one added.
		Set<ResponseConfiguration> rcs = new TreeSet<ResponseConfiguration>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element responseNode = (Element) nodeList.item(i);

			ResponseConfiguration rc = new ResponseConfiguration();

			rc.setShortText(getStringFromDocument(responseNode, xpShortText)
					.trim());
			rc.setFullText(sanitize(getStringFromDocument(responseNode,
					xpFullText)));
			// Truncated like the ranking number, so 2.7 becomes digit 2, and a missing digit
			// becomes 0.
			rc.setDigit(((Double) xpDigit.evaluate(responseNode,
					XPathConstants.NUMBER)).intValue());
			// valueOf needs the exact enum constant name, case included; any other text throws
			// IllegalArgumentException.
			rc.setContribution(Contribution.valueOf(getStringFromDocument(
					responseNode, xpContribution)));
			rc.setDomain(createdEventDomain);
			rcs.add(rc);
		}
		createdEventDomain.setResponseConfigurations(rcs);
	}

	/**
	 * Reads the package header fields, builds one BUSINESS package owned by the organization with
	 * a single PRODUCTION version, attaches the scripts and saves the package. Unlike the other
	 * header fields, the description and notes keep their surrounding whitespace because they are
	 * not trimmed.
	 */
	private void importScriptPackage() throws XPathExpressionException {
		String packageName = (((String) xpath.evaluate(
				"",
				xmlInputDocument, XPathConstants.STRING)).trim());
		String version = (((String) xpath.evaluate("",
				xmlInputDocument, XPathConstants.STRING))
				.trim());
		// Math.round rounds the XPath number to the nearest long, so 4.5 becomes 5. A missing
		// revision evaluates to NaN, which Math.round turns into 0.
		long revision = Math
				.round(((Double) xpath.evaluate(
						"",
						xmlInputDocument, XPathConstants.NUMBER))
						.doubleValue());
		String description = (((String) xpath.evaluate("", xmlInputDocument,
				XPathConstants.STRING)));
		String notes = (((String) xpath.evaluate("", xmlInputDocument,
				XPathConstants.STRING)));


		// The package gets a name that the service does not report as in use for this
		// organization, so importing the same file twice gives two distinct packages.
		String uniquePackageName = generateUniqueScriptPackageName(packageName);

		ScriptPackageImpl businessPackage = new ScriptPackageImpl();
		businessPackage.setType(ScriptPackageType.BUSINESS);
		businessPackage.setName(uniquePackageName);
		businessPackage.setOrganization(organization);
		businessPackage.setDescription(description);

		ScriptPackageVersionImpl packageVersion = new ScriptPackageVersionImpl();
		packageVersion.setVersion(version);
		packageVersion.setRevision(revision);
		packageVersion.setNotes(notes);
		packageVersion.setScriptPackage(businessPackage);
		packageVersion.setStatus(ScriptPackageVersionStatus.PRODUCTION);

		// The package holds exactly one version, the one built from this file.
		Set<ScriptPackageVersion> versions = new HashSet<>();
		versions.add(packageVersion);
		businessPackage.setVersions(versions);

		// Scripts are added to the version before the domain link is made and the package is
		// passed to saveOrUpdate.
		importScripts(packageVersion);
		createdEventDomain.setScriptPackage(businessPackage);
		businessScriptService.saveOrUpdate(businessPackage);
	}

	/**
	 * Creates one script per matched node and adds it to the given version in document order.
	 */
	private void importScripts(ScriptPackageVersion businessPackageVersion)
			throws XPathExpressionException {
		NodeList scriptsNodeList = (NodeList) xpath.evaluate("",
				xmlInputDocument, XPathConstants.NODESET);
		XPathExpression xpScriptName = xpath.compile("");
		XPathExpression xpScriptType = xpath.compile("");
		XPathExpression xpScriptCode = xpath.compile("");

		for (int i = 0, len = scriptsNodeList.getLength(); i < len; i += 1) {
			Element eventNode = (Element) scriptsNodeList.item(i);
			String name = getStringFromDocument(eventNode, xpScriptName);
			// An unknown script type name throws IllegalArgumentException and stops the whole
			// import.
			ScriptType type = ScriptType.valueOf(getStringFromDocument(eventNode, xpScriptType));
			String code = getStringFromDocument(eventNode, xpScriptCode);
			createScript(businessPackageVersion, name, type, code);
		}
	}

	private void createScript(ScriptPackageVersion businessPackageVersion,
	                          String name, ScriptType type, String code) {
		ScriptImpl scriptImpl = new ScriptImpl();
		scriptImpl.setName(name);
		scriptImpl.setType(type);
		scriptImpl.setCode(code);
		businessPackageVersion.addScript(scriptImpl);
	}

	/**
	 * Tries the plain name first. While the service reports the candidate as taken, it builds the
	 * next one from the original name and a counter of 1, then 2 and so on. Each candidate starts
	 * from the original name, so counters never pile up on one another.
	 */
	private String generateUniqueScriptPackageName(String packageName) {
		String result = packageName;

		int counter = 1;
		while (businessScriptService.isScriptPackageNameInUse(organization.getName(), result)) {
			result = String.format("", packageName, counter);
			++counter;
		}

		return result;
	}

	/**
	 * Creates the constant through its service, links it to the created domain and saves it right
	 * away. Each constant is therefore saved as soon as its node is read.
	 */
	private void createEventDomainProperty(String name, String description,
			String value) {
		EventDomainConstant constant = eventDomainConstantService
				.createEventDomainConstant();
		constant.setEventDomain(createdEventDomain);
		constant.setName(name);
		constant.setDescription(description);
		constant.setValue(value);
		eventDomainConstantService.saveOrUpdateEventDomainConstant(constant);
	}

	/**
	 * Maps the prefixes used in the XPath expressions to namespace URIs for XPath resolution in
	 * both directions.
	 */
	private static class ImportExportNamespaceContext implements
			NamespaceContext {

		@Override
		public String getNamespaceURI(String prefix) {
			String uri;
			// The NamespaceContext contract requires an IllegalArgumentException for a null
			// prefix. A prefix matching none of the branches gets the value of the last branch.
			if (prefix == null)
				throw new IllegalArgumentException();
			else if (prefix.equals(""))
				uri = "";
			else if (prefix.equals("")) {
				uri = "";
			} else if (prefix.equals("")) {
				uri = "";
			} else
				uri = "";
			return uri;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			String prefix;

			// A null URI is rejected as the contract requires; otherwise the prefix stays null
			// unless one of the URI checks below matches.
			if (namespaceURI == null) {
				throw new IllegalArgumentException();
			} else {
				prefix = null;
			}

			if (namespaceURI.equals("")) {
				prefix = "";
			} else if (namespaceURI.equals("")) {
				prefix = "xml";
			} else if (namespaceURI.equals("")) {
				prefix = "";
			}

			return prefix;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			// Returns an iterator over at most one prefix, taken from the first matching branch,
			// or an empty iterator when no branch matches.
			AbstractList<String> result = new ArrayList<String>();

			if (namespaceURI.equals("")) {
				result.add("");
			} else if (namespaceURI.equals("")) {
				result.add("xml");
			} else if (namespaceURI.equals("")) {
				result.add("");
			}
			return result.iterator();
		}
	}
}
