/*
 * Reads an exported integration from an XML stream and either checks it or rebuilds it as model
 * objects. validateIntegration parses the stream, requires the version string found by XPath to
 * equal one supported value, then validates the parsed DOM against an XSD loaded from the
 * classpath. importIntegration parses again and then, in a fixed order, creates an event domain,
 * saves its constants, adds predicates and response configurations, and ends by building a script
 * package with its scripts and saving it through the business script service. The parsed document,
 * the XPath object and the created domain live in instance fields shared by these steps, so
 * parsing must come before every query and the domain must exist before the later steps use it.
 * The nested namespace context, which inside this class takes precedence over the package-level
 * class of the same name, supplies the prefixes the XPath expressions use.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstantImpl;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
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
import java.util.Iterator;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The Class IntegrationImportHelper.
 */
public class IntegrationImportHelper {

	/** The xml input document. */
	private Document xmlInputDocument = null;

	/** The xpath. */
	private XPath xpath;

	/** The subscription service. */
	private final SubscriptionService subscriptionService;

	/** The business script service. */
	private final BusinessScriptService businessScriptService;

	/** Variable for standard logging. */
	private static final Logger logger = Logger
			.getLogger(IntegrationImportHelper.class);

	/** Constant for namespace prefix. */
	private static final String IMPORT_EXPORT_NS_PREFIX = decode("");

	/** Constant for format string for integration file version path. */
	private static final String IMPORT_EXPORT_FILE_VERSION_FORMAT = decode("");

	/** The organization. */
	private final Organization organization;

	/** The event domain constant service. */
	private final EventDomainConstantService eventDomainConstantService;

	/** The created event domain. */
	private EventDomain createdEventDomain;

	/**
	 * Message key used for general import validation failures.
	 */
	private static final String EXCEPTION_USER_MESSAGE_KEY_GENERAL = decode("");

	/** Encoded string constants used by the import. */
	private static final String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes an encoded string constant.
	 *
	 * @param encoded
	 *            the encoded string
	 * @return the decoded string
	 */
	private static String decode(final String encoded) {
		// Each char is XORed with a key chosen by its index mod 5 from the cycle 83, 118, 40, 5,
		// 6; index 9 gives 9 mod 5 = 4, so key 6. The outer class's decoded constants, the strings
		// table included, pass through here during static initialization.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 6;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// The result is interned, so equal constants share one String instance, though the code
		// here still compares them with equals.
		return new String(chars).intern();
	}

	/**
	 * Instantiates a new integration import helper.
	 *
	 * @param subscriptionService
	 *            the subscription service
	 * @param businessScriptService
	 *            the business script service
	 * @param _organization
	 *            the _organization
	 * @param eventDomainConstantService
	 *            the event domain constant service
	 */
	public IntegrationImportHelper(
			final SubscriptionService subscriptionService,
			final BusinessScriptService businessScriptService,
			final Organization _organization,
			final EventDomainConstantService eventDomainConstantService) {
		// Only stores the collaborators; no document is parsed yet, so xpath and xmlInputDocument
		// stay unset until validateIntegration or importIntegration runs.
		this.subscriptionService = subscriptionService;
		this.businessScriptService = businessScriptService;
		this.organization = _organization;
		this.eventDomainConstantService = eventDomainConstantService;
	}

	/**
	 * Validate integration.
	 *
	 * @param inputStream
	 *            the input stream
	 */
	public void validateIntegration(final FileInputStream inputStream) {
		// All three kinds of parse failure are reported alike, under the general message key with
		// the cause's message as detail.
		try {
			initDocumentReading(inputStream);
		} catch (ParserConfigurationException e) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, e.getMessage(), e);
		} catch (SAXException e) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, e.getMessage(), e);
		} catch (IOException e) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, e.getMessage(), e);
		}
		// The version check runs before the schema check, so a file with an unsupported version is
		// rejected for its version even if it would also break the schema.
		validateIntegrationFileVersion();
		validateIntegrationAgainstSchema();
	}

	/**
	 * Validate integration file version.
	 */
	private void validateIntegrationFileVersion() {
		// Evaluates the version XPath as a string; by XPath rules a missing node gives the empty
		// string, and sanitize trims the result, so a value padded with spaces or newlines still
		// matches.
		String formatVersion = null;
		try {
			formatVersion = sanitize((String) xpath.compile(
					IMPORT_EXPORT_FILE_VERSION_FORMAT).evaluate(
					xmlInputDocument, XPathConstants.STRING));
			// The log line goes through String.format while the rejection detail below goes
			// through MessageFormat, so each LogMessages template has to use the placeholder style
			// of its own formatter.
			logger.info(String.format(
					LogMessages.INTEGRATION_IMPORT_VERSION.getLogMessage(),
					formatVersion));
		} catch (XPathExpressionException e) {
			// An XPath error is reported under key strings[24], distinct from the mismatch key
			// strings[25] used below.
			throw new ImportValidationException(strings[24],
					e.getMessage(), e);
		}
		String supportedVersion = strings[26];
		// The comparison is exact and case-sensitive against the single supported value; anything
		// else, an empty version included, is rejected.
		if (!supportedVersion.equals(formatVersion)) {
			String detail = MessageFormat
					.format(LogMessages.INTEGRATION_IMPORT_VERSION_NOT_SUPPORTED
							.getLogMessage(), formatVersion);
			throw new ImportValidationException(strings[25], detail);
		}
	}

	/**
	 * Validate integration against schema.
	 */
	private void validateIntegrationAgainstSchema() {
		// Builds a schema for the language named by strings[3] from the classpath resource at
		// strings[4], then validates the DOM already held in xmlInputDocument, so
		// initDocumentReading must have succeeded first.
		try {
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(strings[3]);
			final String xsdLocation = strings[4];
			InputStream xsdIn = getClass().getClassLoader()
					.getResourceAsStream(xsdLocation);
			Source xsdSource = new StreamSource(xsdIn);
			Schema schemaObj = schemaFactory.newSchema(xsdSource);
			Validator validatorObj = schemaObj.newValidator();
			Source docSource = new DOMSource(xmlInputDocument);
			// With no error handler set, the validator throws a SAXException at the first schema
			// error, which the catch below turns into an ImportValidationException; warnings do
			// not stop it.
			validatorObj.validate(docSource);
		} catch (SAXException e) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, e.getMessage(), e);
		} catch (IOException e) {
			throw new ImportValidationException(
					EXCEPTION_USER_MESSAGE_KEY_GENERAL, e.getMessage(), e);
		}
	}

	/**
	 * Inits the document reading.
	 *
	 * @param inputStream
	 *            the input stream
	 * @throws ParserConfigurationException
	 *             the parser configuration exception
	 * @throws IOException
	 *             the IO exception
	 * @throws SAXException
	 *             the SAX exception
	 */
	private void initDocumentReading(final InputStream inputStream)
			throws ParserConfigurationException, IOException, SAXException {
		// Namespace awareness is needed so that prefixed steps in the XPath expressions match
		// elements by namespace URI rather than by their literal qualified name.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// reject document type declarations so no external entities get resolved
		documentBuilderFactory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		// Parsing replaces any earlier document and a new XPath object is made each time, so one
		// helper can be reused for another stream; if parsing throws, both fields keep their
		// previous values.
		xmlInputDocument = documentBuilder.parse(inputStream);
		XPathFactory xPathfactory = XPathFactory.newInstance();
		xpath = xPathfactory.newXPath();
		// The context created here is the nested class of this file, and it supplies the prefix
		// bindings for the expressions compiled later.
		xpath.setNamespaceContext(new ImportExportNamespaceContext());
	}

	/**
	 * Import integration.
	 *
	 * @param inputStream
	 *            the input stream
	 */
	public void importIntegration(final InputStream inputStream) {
		// The steps must keep this order: createEventDomain sets createdEventDomain, which the
		// next four steps read, and importScriptPackage links the package to the domain last. No
		// version or schema check happens here.
		try {
			initDocumentReading(inputStream);
			createEventDomain();
			importEventDomainProperties();
			importEventProperties();
			importResultContribution();
			importScriptPackage();
		} catch (ParserConfigurationException e) {
			// Checked failures become runtime exceptions through ExceptionUtility with a common
			// message; unchecked ones, such as IllegalArgumentException from an enum valueOf, pass
			// through uncaught. Service calls made by earlier steps, such as saved constants, have
			// already happened by the time a later step fails.
			ExceptionUtility
					.rethrowAsRuntimeWithMessage(
							LogMessages.FAILURE_IMPORTING_INTEGRATION
									.getLogMessage(), e);
		} catch (IOException e) {
			ExceptionUtility
					.rethrowAsRuntimeWithMessage(
							LogMessages.FAILURE_IMPORTING_INTEGRATION
									.getLogMessage(), e);
		} catch (SAXException e) {
			ExceptionUtility
					.rethrowAsRuntimeWithMessage(
							LogMessages.FAILURE_IMPORTING_INTEGRATION
									.getLogMessage(), e);
		} catch (XPathExpressionException e) {
			ExceptionUtility
					.rethrowAsRuntimeWithMessage(
							LogMessages.FAILURE_IMPORTING_INTEGRATION
									.getLogMessage(), e);
		}
	}

	/**
	 * Creates the event domain.
	 *
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void createEventDomain() throws XPathExpressionException {
		// Name, description and integration version are read as trimmed strings from strings[1],
		// strings[2] and strings[0]; a missing node yields the empty string rather than null.
		String domainName = sanitize((String) xpath.evaluate(
				strings[1], xmlInputDocument,
				XPathConstants.STRING));
		String domainDescription = sanitize((String) xpath.evaluate(
				strings[2], xmlInputDocument,
				XPathConstants.STRING));
		String integrationVersion = sanitize((String) xpath.evaluate(
				strings[0], xmlInputDocument,
				XPathConstants.STRING));
		// The domain comes from the subscription service; description and integration version are
		// then set on the returned object, which stays in createdEventDomain for the later steps.
		createdEventDomain = subscriptionService.createEventDomain(domainName,
				organization, true);
		createdEventDomain.setDescription(domainDescription);
		createdEventDomain.setIntegrationVersion(integrationVersion);
	}

	/**
	 * Import event domain properties. These are stored as event domain
	 * constants of the created domain.
	 *
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void importEventDomainProperties() throws XPathExpressionException {
		// Selects the property nodes with strings[28], then compiles the name, description and
		// value expressions once and evaluates them relative to each node.
		final XPathExpression xpathEvaluate = xpath.compile(strings[28]);
		NodeList propertyNodes = (NodeList) xpathEvaluate
				.evaluate(xmlInputDocument, XPathConstants.NODESET);
		final XPathExpression propertyName = xpath.compile(strings[22]);
		final XPathExpression propertyDescription = xpath.compile(strings[29]);
		final XPathExpression propertyValue = xpath.compile(strings[27]);
		for (int propertyNodeIndex = 0, numberofProperties = propertyNodes
				.getLength(); propertyNodeIndex < numberofProperties; ++propertyNodeIndex) {
			// Each selected node is cast to Element, so the selecting expression has to return
			// elements only; any other node type raises ClassCastException.
			Element propertyNode = (Element) propertyNodes
					.item(propertyNodeIndex);
			final String propertyNameValue = getStringFromDocument(
					propertyNode, propertyName);
			final String propertyDescriptionValue = getStringFromDocument(
					propertyNode, propertyDescription);
			final String propertyValueValue = getStringFromDocument(
					propertyNode, propertyValue);
			// One constant is created and saved per node, with no check for repeated names; zero
			// nodes means nothing is saved.
			createEventDomainProperty(propertyNameValue,
					propertyDescriptionValue, propertyValueValue);
		}
	}

	/**
	 * Gets the string from document.
	 *
	 * @param propertyNode
	 *            the property node
	 * @param xpathToGetNode
	 *            the xpath to get node
	 * @return the string from document
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private static String getStringFromDocument(Element propertyNode,
			final XPathExpression xpathToGetNode)
					throws XPathExpressionException {
		// Evaluates relative to the given element, not the document root, and trims the result; a
		// child whose text is '  abc ' gives 'abc', and a missing child gives the empty string.
		return (sanitize((String) xpathToGetNode.evaluate(propertyNode,
				XPathConstants.STRING)));
	}

	/**
	 * Sanitize.
	 *
	 * @param string
	 *            the string
	 * @return the string
	 */
	private static String sanitize(final String string) {
		// Null becomes the empty string and any other input is trimmed, so callers never receive
		// null; ' v1 \n' becomes 'v1'.
		return (string == null ? "" : string).trim();
	}

	/**
	 * Import event properties. These are added as predicates of the created
	 * event domain.
	 *
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void importEventProperties() throws XPathExpressionException {
		// Selects the property nodes with strings[19]; the name expression strings[22] is the same
		// one used for domain properties.
		final XPathExpression xpathEvaluate = xpath.compile(strings[19]);
		NodeList propertyNodes = (NodeList) xpathEvaluate
				.evaluate(xmlInputDocument, XPathConstants.NODESET);
		final XPathExpression propertyName = xpath.compile(strings[22]);
		final XPathExpression propertyOrder = xpath.compile(strings[18]);
		final XPathExpression propertyImportant = xpath.compile(strings[21]);
		final XPathExpression propertyRequired = xpath.compile(strings[23]);
		final XPathExpression propertyValidateValues = xpath.compile(strings[16]);
		final XPathExpression propertyregularExpressionValue = xpath
				.compile(strings[20]);
		final XPathExpression propertyListValuesXpath = xpath.compile(strings[14]);
		for (int propertyNodeIndex = 0, numberofProperties = propertyNodes
				.getLength(); propertyNodeIndex < numberofProperties; ++propertyNodeIndex) {
			Element propertyNode = (Element) propertyNodes
					.item(propertyNodeIndex);
			// A fresh predicate is built per node, and its name, ranking, flags and type are all
			// set before it is added to the domain.
			PredicateImpl predicate = new PredicateImpl();
			String propertyNameUnWrapped = getStringFromDocument(propertyNode,
					propertyName);
			predicate.setName(propertyNameUnWrapped);
			// An XPath NUMBER result is a Double that intValue truncates: '3.7' gives 3, and a
			// missing or non-numeric order gives NaN, which becomes 0.
			int rankingNumber = ((Double) propertyOrder.evaluate(propertyNode,
					XPathConstants.NUMBER)).intValue();
			predicate.setRankingNumber(rankingNumber);
			// parseBoolean is true only for 'true' in any letter case; 'yes', '1' or an empty
			// value all give false, and the same holds for the required and validate flags.
			boolean propertyMarkedImportant = Boolean
					.parseBoolean(getStringFromDocument(propertyNode,
							propertyImportant));
			predicate.setImportant(propertyMarkedImportant);
			boolean propertyMarkedRequired = Boolean
					.parseBoolean(getStringFromDocument(propertyNode,
							propertyRequired));
			predicate.setRequired(propertyMarkedRequired);
			boolean propertyMarkedValidated = Boolean
					.parseBoolean(getStringFromDocument(propertyNode,
							propertyValidateValues));
			predicate.setValidateValues(propertyMarkedValidated);
			// The element's local name, compared ignoring case with strings[17], selects the
			// string type with a regular expression; any other element is treated as a list.
			if (strings[17].equalsIgnoreCase(propertyNode.getLocalName())) {
				predicate.setType(CustomType.STRING);
				String regularExpression = getStringFromDocument(propertyNode,
						propertyregularExpressionValue);
				predicate.setValidateRegularExpression(regularExpression);
			} else {
				// The assert is evaluated only when assertions are enabled; otherwise a node with
				// any other name still falls into the list branch.
				assert (strings[15].equalsIgnoreCase(propertyNode.getLocalName()));
				predicate.setType(CustomType.LIST);
				final NodeList listValues = (NodeList) propertyListValuesXpath
						.evaluate(propertyNode, XPathConstants.NODESET);
				final List<String> values = new ArrayList<String>();
				for (int valueNodeIndex = 0, numberofValues = listValues
						.getLength(); valueNodeIndex < numberofValues; ++valueNodeIndex) {
					// List values keep document order and their raw text content, untrimmed,
					// unlike the fields read through getStringFromDocument.
					values.add(listValues.item(valueNodeIndex)
							.getTextContent());
				}
				predicate.setValues(values);
			}
			createdEventDomain.addPredicate(predicate, false);
		}
	}

	/**
	 * Import result contribution.
	 *
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void importResultContribution() throws XPathExpressionException {
		// Selects the response nodes with strings[33]; short text, full text, digit and
		// contribution come from strings[35], strings[32], strings[34] and strings[31], evaluated
		// relative to each node.
		final XPathExpression xpathEvaluate = xpath.compile(strings[33]);
		final NodeList resultExistList = (NodeList) xpathEvaluate
				.evaluate(xmlInputDocument, XPathConstants.NODESET);
		final XPathExpression resultName = xpath.compile(strings[35]);
		final XPathExpression description = xpath.compile(strings[32]);
		final XPathExpression digits = xpath.compile(strings[34]);
		final XPathExpression contribution = xpath.compile(strings[31]);
		// A TreeSet orders entries by ResponseConfiguration's own comparison, so that class must
		// be Comparable, and when two configurations compare as equal only the first one added is
		// kept.
		final Set<ResponseConfiguration> configurations = new TreeSet<ResponseConfiguration>();
		for (int responsesIndex = 0, numberofResponses = resultExistList
				.getLength(); responsesIndex < numberofResponses; ++responsesIndex) {
			Element responseNode = (Element) resultExistList
					.item(responsesIndex);
			ResponseConfiguration responseConfiguration = new ResponseConfiguration();
			responseConfiguration.setShortText(getStringFromDocument(
					responseNode, resultName).trim());
			responseConfiguration.setFullText(sanitize(getStringFromDocument(
					responseNode, description)));
			// The digit is truncated in the same way as the predicate order: '2.9' gives 2, and a
			// missing value gives 0.
			responseConfiguration.setDigit(((Double) digits.evaluate(
					responseNode, XPathConstants.NUMBER)).intValue());
			final String contributionValue = getStringFromDocument(
					responseNode, contribution);
			// valueOf needs the exact enum constant name, case included; an empty or unknown value
			// throws IllegalArgumentException, which importIntegration does not catch.
			responseConfiguration.setContribution(Contribution
					.valueOf(contributionValue));
			responseConfiguration.setDomain(createdEventDomain);
			configurations.add(responseConfiguration);
		}
		// The domain's configurations are replaced by this set, which is empty when there are no
		// response nodes.
		createdEventDomain.setResponseConfigurations(configurations);
	}

	/**
	 * Import script package and bind it to the created event domain.
	 *
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void importScriptPackage() throws XPathExpressionException {
		// original name
		String scriptPackageName = ((String) xpath.evaluate(
				strings[7], xmlInputDocument,
				XPathConstants.STRING)).trim();
		// original version
		String scriptPackageVersion = ((String) xpath.evaluate(
				strings[9], xmlInputDocument,
				XPathConstants.STRING)).trim();
		// Math.round turns the revision into a long, rounding half up: 2.5 gives 3, 2.4 gives 2,
		// and a missing or non-numeric revision (NaN) gives 0.
		long scriptPackageRevision = Math
				.round(((Double) xpath.evaluate(strings[6],
						xmlInputDocument, XPathConstants.NUMBER))
						.doubleValue());
		// Description and notes are used as evaluated, without trimming, unlike the name and
		// version above.
		String scriptPackageDesc = (String) xpath.evaluate(
				strings[8], xmlInputDocument,
				XPathConstants.STRING);
		String scriptPackageNotes = (String) xpath.evaluate(
				strings[5], xmlInputDocument,
				XPathConstants.STRING);
		// The package is saved under a name that is free within the organization, which may differ
		// from the exported one.
		String name = generateUniqueScriptPackageName(scriptPackageName);
		ScriptPackageImpl scriptPackage = new ScriptPackageImpl();
		scriptPackage.setType(ScriptPackageType.BUSINESS);
		scriptPackage.setName(name);
		scriptPackage.setOrganization(organization);
		scriptPackage.setDescription(scriptPackageDesc);
		// A single version with PRODUCTION status is built and linked both ways: it points to the
		// package, and the package's version set holds it.
		ScriptPackageVersion version = new ScriptPackageVersionImpl();
		version.setVersion(scriptPackageVersion);
		version.setRevision(scriptPackageRevision);
		version.setNotes(scriptPackageNotes);
		version.setScriptPackage(scriptPackage);
		version.setStatus(ScriptPackageVersionStatus.PRODUCTION);
		final Set<ScriptPackageVersion> versions = new HashSet<ScriptPackageVersion>();
		versions.add(version);
		scriptPackage.setVersions(versions);
		// Scripts are attached to the version before the domain link and the save, so the saved
		// package already carries them.
		importScripts(version);
		createdEventDomain.setScriptPackage(scriptPackage);
		businessScriptService.saveOrUpdate(scriptPackage);
	}

	/**
	 * Import scripts.
	 *
	 * @param version
	 *            the version
	 * @throws XPathExpressionException
	 *             the x path expression exception
	 */
	private void importScripts(ScriptPackageVersion version)
			throws XPathExpressionException {
		// Selects the script nodes with strings[11] and reads name, type and code through
		// strings[10], strings[12] and strings[13], each one trimmed.
		final XPathExpression xpathEvaluate = xpath.compile(strings[11]);
		final NodeList scriptsExist = (NodeList) xpathEvaluate
				.evaluate(xmlInputDocument, XPathConstants.NODESET);
		final XPathExpression scriptName = xpath.compile(strings[10]);
		final XPathExpression scriptType = xpath.compile(strings[12]);
		final XPathExpression code = xpath.compile(strings[13]);
		for (int scriptindex = 0, numberofScrips = scriptsExist.getLength(); scriptindex < numberofScrips; ++scriptindex) {
			Element scriptNode = (Element) scriptsExist.item(scriptindex);
			// ScriptType.valueOf needs the exact constant name; because the code also passes
			// through getStringFromDocument, its leading and trailing whitespace is dropped.
			createScript(version, getStringFromDocument(scriptNode, scriptName),
					ScriptType.valueOf(getStringFromDocument(scriptNode,
							scriptType)),
					getStringFromDocument(scriptNode, code));
		}
	}

	/**
	 * Creates the script.
	 *
	 * @param version
	 *            the version
	 * @param scriptName
	 *            the script name
	 * @param valueOf
	 *            the script type
	 * @param code
	 *            the code
	 */
	private void createScript(ScriptPackageVersion version, String scriptName,
			ScriptType valueOf, String code) {
		// Each call adds one script to the given version through addScript; nothing is saved here.
		ScriptImpl script = new ScriptImpl();
		script.setName(scriptName);
		script.setType(valueOf);
		script.setCode(code);
		version.addScript(script);
	}

	/**
	 * Generate unique script package name modifying the original name coming
	 * from the exported definition as needed to avoid collisions.
	 *
	 * @param scriptPackageName
	 *            the script package name
	 * @return the string
	 */
	private String generateUniqueScriptPackageName(String scriptPackageName) {
		// Tries the exported name first and, while the service reports it taken for this
		// organization's name, formats strings[30] with the original name and a counter 1, 2, 3
		// and so on. If the name and the candidate built with 1 are both taken, the candidate
		// built with 2 is returned.
		String name = scriptPackageName;
		int nameGenerationAttemptCount = 1;
		while (businessScriptService.isScriptPackageNameInUse(
				organization.getName(), name)) {
			// Each candidate is formatted from the original name, not from the previous candidate,
			// so suffixes never pile up.
			name = String.format(strings[30], scriptPackageName,
					nameGenerationAttemptCount++);
		}
		return name;
	}

	/**
	 * Creates the event domain property.
	 *
	 * @param name
	 *            the name
	 * @param description
	 *            the description
	 * @param value
	 *            the value
	 */
	private void createEventDomainProperty(String name, String description,
			String value) {
		// The service supplies the new constant, which is linked to createdEventDomain and saved
		// at once, so createEventDomain must have run first.
		EventDomainConstantImpl eventDomainConstant = eventDomainConstantService
				.createEventDomainConstant();
		eventDomainConstant.setEventDomain(createdEventDomain);
		eventDomainConstant.setName(name);
		eventDomainConstant.setDescription(description);
		eventDomainConstant.setValue(value);
		eventDomainConstantService
				.saveOrUpdateEventDomainConstant(eventDomainConstant);
	}

/** Namespace context to resolve appropriate prefix->namespaceURI lookups */
static class ImportExportNamespaceContext implements NamespaceContext {
    /**
     * Holds no state; all mappings come from the static STRINGS table.
     */
    ImportExportNamespaceContext() {}

    @Override
    public String getNamespaceURI(final String prefix) {
        // prefix is required for this class.
        if (prefix == null) {
            throw new IllegalArgumentException();
        }

        // The default prefix and STRINGS[5] both resolve to the same URI, STRINGS[4].
        if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX) ||
                prefix.equals(STRINGS[5])) {
            return STRINGS[4];
        }

        // prefixes not listed here are not bound; return the empty namespace URI
        return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(final String namespaceURI) {
        // namespaceURI is required for this class.
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }

        // unknown namespace URIs have no prefix.
        String prefix = null;

        // This check returns early, so STRINGS[4] is answered with the default prefix before the
        // other URIs are tried.
        if (namespaceURI.equals(STRINGS[4])) {
            prefix = XMLConstants.DEFAULT_NS_PREFIX;
            return prefix;
        }

        // do we handle other namespaces?
        if (namespaceURI.equals(STRINGS[3])) {
            prefix = STRINGS[0];
        } else if (namespaceURI.equals(STRINGS[2])) {
            prefix = STRINGS[1];
        }

        return prefix;
    }

    @Override
    public Iterator<String> getPrefixes(final String namespaceURI) {
        // at most one prefix is mapped to the namespaceURI.
        List<String> prefixes = new ArrayList<String>();

        // Follows the same URI-to-prefix table as getPrefix, and unknown URIs give an empty
        // iterator rather than null.
        if (namespaceURI.equals(STRINGS[4])) {
            prefixes.add(XMLConstants.DEFAULT_NS_PREFIX);
        } else if (namespaceURI.equals(STRINGS[3])) {
            // do we handle other namespaces?
            prefixes.add(STRINGS[0]);
        } else if (namespaceURI.equals(STRINGS[2])) {
            prefixes.add(STRINGS[1]);
        }
        return prefixes.iterator();
    }

    // strings are stored XOR-encoded and decoded during class initialization
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index mod 5 from the cycle 52, 42, 109, 25,
        // 87; index 6 gives 6 mod 5 = 1, so key 42.
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * By their use, STRINGS[0], [1] and [5] are prefixes and [2], [3] and [4] are namespace URIs;
     * the table is filled at class initialization through decode above.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

}
}
