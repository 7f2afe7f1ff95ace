/*
 * Builds an XML export of one event domain as a W3C DOM tree and returns it serialized to a
 * string. The constructor creates the document with its root element and a detached event domain
 * element. export then runs the section builders in a fixed order: the header attaches the event
 * domain element to the root, and each later builder appends one section under it. Domain
 * constants, response configurations, event properties and scripts are sorted before being
 * written, so their element order does not depend on how the source collections iterate. Most
 * element and attribute names are constants produced by decode when the class is initialized.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.ResponseConfiguration;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.foundation.log.VersionInformation;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Creates a string containing the XML representation of the EventDomain.
 */
public class IntegrationExportHelper {
	/**
	 * Namespace of the root element only; every other element is created in
	 * NAMESPACE_URI_NON_ROOT, which holds the same text.
	 */
	public static final String NAMESPACE_URI_INTEGRATION = "http://www.quabelor.com/1.0/IntegrationImportExport"; //$NON-NLS-1$
    private static final String NAMESPACE_URI_NON_ROOT = "http://www.quabelor.com/1.0/IntegrationImportExport"; //$NON-NLS-1$
    
    /**
     * Element-name constants are computed by decode during class initialization, so decode must
     * stay callable from static field initializers.
     */
    private static final String ELEMENT_NAME_FILE_FORMAT_VERSION = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EXPORT_SOFTWARE_VERSION = decode(""); //$NON-NLS-1$
    
    private static final String ELEMENT_NAME_INTEGRATION_VERSION = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PROPERTIES = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PROPERTY = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PROPERTY_VALUE = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PROPERTY_DESCRIPTION = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PROPERTY_NAME = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_DOMAIN = decode(""); //$NON-NLS-1$
    private static final String ROOT_ELEMENT_NAME = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_RESPONSE_TRACKING = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_RESPONSE_CONFIGURATION = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_SHORT_TEXT = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_FULL_TEXT = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_PHONE_DIGIT = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_CONTRIBUTION = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTIES = decode(""); //$NON-NLS-1$
    /**
     * These two names are plain public literals, unlike the decoded ones; addEventProperty picks
     * between them by predicate kind.
     */
    public static final String ELEMENT_NAME_EVENT_PROPERTY_STRING = "StringProperty"; //$NON-NLS-1$
    public static final String ELEMENT_NAME_EVENT_PROPERTY_LIST = "ListProperty"; //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_NAME = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_RANK = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_REQUIRED = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE = decode(""); //$NON-NLS-1$
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE = decode("");//$NON-NLS-1$
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_VERSION = decode("");//$NON-NLS-1$
   private static final String ELEMENT_NAME_SCRIPT_PACKAGE_REVSION = decode("");//$NON-NLS-1$
   private static final String ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION = decode("");//$NON-NLS-1$   
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_NOTES = decode("");//$NON-NLS-1$
    private static final String ELEMENT_NAME_SCRIPT = decode("");//$NON-NLS-1$
    // format version of the exported file.
    private static final String CONTENT_VERSION = decode(""); //$NON-NLS-1$
    // minimum format version required to import the exported file.
    private static final String CONTENT_VERSION_REQUIRED = decode("");
    
    private static final String ATTRIBUTE_NAME_NAME = decode(""); //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_DESCRIPTION = decode(""); //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_SCRIPT_PACKAGE_NAME = decode(""); //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_SCRIPT_NAME = decode(""); //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_SCRIPT_TYPE = decode("");//$NON-NLS-1$
    
    /**
     * Written as the value of the ROOT_ATTRIBUTE_NAME attribute on the root element in
     * createDocumentHeader.
     */
    private static final String XSD_FILE_NAME = decode(""); //$NON-NLS-1$
    /**
     * Used twice in serializeToString: once as the LSOutput byte encoding and once to turn those
     * bytes back into a String, so both sides must agree.
     */
    private static final String encoding = decode(""); //$NON-NLS-1$
    
    private static final String ROOT_ATTRIBUTE_NAME = decode(""); //$NON-NLS-1$
    /**
     * Name of the LSSerializer configuration parameter that serializeToString sets to true.
     */
    private static final String SERIALIZER_PARAMETER = decode(""); //$NON-NLS-1$
	
	/**
	 * Kept so serializeToString can obtain the load-and-save serializer from the same
	 * implementation that built the document.
	 */
	private final DOMImplementation domImpl;
    private final Document document;
    /**
     * Parent of every section element; it is created detached in the constructor and attached to
     * the root only in createDocumentHeader.
     */
    private final Element eventDomainElement;
    private final EventDomain eventDomainModelObject;
    private final EventDomainConstantService eventDomainConstantService;

    /**
     * Builds the empty document but reads nothing from the event domain; all model data is read
     * later, during export.
     */
    public IntegrationExportHelper(EventDomain eventDomainModelObject, EventDomainConstantService eventDomainConstantService) throws ParserConfigurationException {
        this.eventDomainConstantService = eventDomainConstantService;
        this.eventDomainModelObject = eventDomainModelObject;
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because every element is created with createElementNS.
        factory.setNamespaceAware(true);
        domImpl = factory.newDocumentBuilder().getDOMImplementation();
        // Passing null as the doctype gives a document with only its root element, named
        // ROOT_ELEMENT_NAME, in the integration namespace.
        document = domImpl.createDocument(NAMESPACE_URI_INTEGRATION, ROOT_ELEMENT_NAME, null);
        eventDomainElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_DOMAIN);
    }

    /**
     * Restores a string constant kept in scrambled form by XOR-ing each char with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument is left unchanged while each char is
        // XOR-ed in place; because XOR is its own inverse, applying the same keys twice restores
        // the input.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the char index; for example index 7 gives 7 % 5 = 2 and so key
            // 58, and index 10 starts the cycle again with 17.
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded names share one String instance.
        return new String(chars).intern();
    }

    /**
     * The call order fixes the child order under the event domain element: properties, response
     * tracking, event properties, then script package. createDocumentHeader must run first because
     * it attaches that element to the root. A second call on the same instance appends another
     * full set of elements to the same document.
     */
    public String export() throws IOException {
        createDocumentHeader();
        generateProperties();
        generateResponseTracking();
        generateEventProperties();
        generateScriptPackage();
        return serializeToString(domImpl, document);
    }

    private void createDocumentHeader() {
        // The root carries the ROOT_ATTRIBUTE_NAME attribute with XSD_FILE_NAME as its value;
        // after it come four header children in this order: file format version, exporting
        // software version, required import version and integration version.
        document.getDocumentElement().setAttribute(ROOT_ATTRIBUTE_NAME, XSD_FILE_NAME);
        final Element fileFormatVersionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_FILE_FORMAT_VERSION);
        fileFormatVersionElement.setTextContent(CONTENT_VERSION);
        document.getDocumentElement().appendChild(fileFormatVersionElement);
        final Element exportSoftwareVersionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EXPORT_SOFTWARE_VERSION);
        // The export records the version string reported by VersionInformation at the time of
        // export.
        exportSoftwareVersionElement.setTextContent(new VersionInformation().getVersionString());
        document.getDocumentElement().appendChild(exportSoftwareVersionElement);
        final Element importVersionReqElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ);
        importVersionReqElement.setTextContent(CONTENT_VERSION_REQUIRED);
        document.getDocumentElement().appendChild(importVersionReqElement);
        
        final Element integrationVersionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_INTEGRATION_VERSION);
        // A null integration version yields an element with no text; otherwise leading and
        // trailing whitespace is trimmed before writing.
        integrationVersionElement.setTextContent(eventDomainModelObject.getIntegrationVersion() == null ? null : eventDomainModelObject.getIntegrationVersion().trim());
        document.getDocumentElement().appendChild(integrationVersionElement);
        
        // The domain's name and description are stored as attributes, not child elements.
        final String eventDomainName = eventDomainModelObject.getName();
        this.eventDomainElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, eventDomainName);
		String eventDomainDescription = eventDomainModelObject.getDescription();
		this.eventDomainElement.setAttribute(ATTRIBUTE_NAME_DESCRIPTION, eventDomainDescription);
		// Appended after the four header elements, so the event domain element is the root's last
		// child.
		document.getDocumentElement().appendChild(this.eventDomainElement);
    }

    private void generateProperties() {
        final Element propertiesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_PROPERTIES);
        // The section is attached before it is filled; later appends to propertiesElement still
        // appear because DOM nodes are live.
        this.eventDomainElement.appendChild(propertiesElement);
        
        final List<EventDomainConstant> constants = this.eventDomainConstantService.getEventDomainConstantsByEventDomain(eventDomainModelObject);
        // Collections.sort reorders the list returned by the service in place, so that list must
        // be modifiable or sort throws UnsupportedOperationException.
        Collections.sort(constants, new EventDomainConstantComparator());
		for(EventDomainConstant eventDomainConstant : constants) {
            addEventDomainProperty(propertiesElement, eventDomainConstant.getName(), eventDomainConstant.getDescription(), eventDomainConstant.getValue());
        }
    }

	private void generateResponseTracking() {
		final Element responseTrackingElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_RESPONSE_TRACKING);
        this.eventDomainElement.appendChild(responseTrackingElement);
        
        final Set<ResponseConfiguration> set = eventDomainModelObject.getResponseConfigurations();
        // A Set cannot be sorted, so it is copied into a list and sorted by
        // ResponseConfiguration's natural ordering.
        final ArrayList<ResponseConfiguration> arrayList = new ArrayList<ResponseConfiguration>(set);
        Collections.sort(arrayList);
        for(ResponseConfiguration rspCfg : arrayList) {
            final Element responseConfigurationElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_RESPONSE_CONFIGURATION);
            final Element shortTextElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SHORT_TEXT);
            shortTextElement.setTextContent(rspCfg.getShortText());
            responseConfigurationElement.appendChild(shortTextElement);
            
            final Element fullTextElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_FULL_TEXT);
            fullTextElement.setTextContent(rspCfg.getFullText());
            responseConfigurationElement.appendChild(fullTextElement);
            
            final Element phoneDigit = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_PHONE_DIGIT);
            // A null digit leaves the phone digit element empty; otherwise the digit's toString
            // form is written.
            phoneDigit.setTextContent(rspCfg.getDigit() == null ? null : rspCfg.getDigit().toString());
            responseConfigurationElement.appendChild(phoneDigit);
            
            final Element contribution = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_CONTRIBUTION);
            // The contribution is written by its name(), so getContribution must not return null
            // here.
            contribution.setTextContent(rspCfg.getContribution().name());
            responseConfigurationElement.appendChild(contribution);
            
            responseTrackingElement.appendChild(responseConfigurationElement);
        }
	}

	/**
	 * Each property becomes one element with three children appended in a fixed order: name,
	 * description, value.
	 */
	private void addEventDomainProperty(Element properties, String name, String description, String value) {
		Element property = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_PROPERTY);

        Element propertyName = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_PROPERTY_NAME);
        propertyName.setTextContent(name);
        property.appendChild(propertyName);
        
        Element propertyDescription = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
        propertyDescription.setTextContent(description);
        property.appendChild(propertyDescription);
        
        Element propertyValue = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE);
        propertyValue.setTextContent(value);
        property.appendChild(propertyValue);
        
        properties.appendChild(property);
	}

    private void generateEventProperties() {
        // Copying into a new list lets the predicates be sorted without reordering the model's own
        // collection.
        List<Predicate> predicates = new ArrayList<Predicate>(eventDomainModelObject.getPredicates());
        Element eventProperties = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_PROPERTIES);
        this.eventDomainElement.appendChild(eventProperties);
        
        Collections.sort(predicates);
        for(Predicate predicate : predicates) {
            addEventProperty(eventProperties, predicate);
        }
    }

    private void addEventProperty(Element _eventProperties, Predicate pred) {
        // List predicates and other predicates share the first five children but get different
        // element names and a different final child.
        String elementName = pred.isListPredicate() ? ELEMENT_NAME_EVENT_PROPERTY_LIST : ELEMENT_NAME_EVENT_PROPERTY_STRING;
        Element eventProperty = document.createElementNS(NAMESPACE_URI_NON_ROOT, elementName);
        createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_NAME, pred.getName());
        createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_RANK, Integer.toString(pred.getRankingNumber()));
        createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT, Boolean.toString(pred.isImportant()));
        createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_REQUIRED, Boolean.toString(pred.isRequired()));
        createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE, Boolean.toString(pred.isValidateValues()));
        if(pred.isListPredicate()){
            Element listValues = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES);
            eventProperty.appendChild(listValues);
            // Each list value becomes its own child element; an empty value list leaves an empty
            // container element.
            for(String value : pred.getValues()) {
                createTextElement(listValues, ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE, value);
            }
        } else {
            // The assert runs only when assertions are enabled; otherwise any non-list predicate
            // is written with a regular-expression child.
            assert pred.isTextPredicate();
            // For example, a non-list predicate with rank 3 gets five text children, with the rank
            // written as "3", followed by this regular-expression element.
            createTextElement(eventProperty, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR, pred.getValidateRegularExpression());
        }
        
        _eventProperties.appendChild(eventProperty);
    }
    
	/**
	 * Creates an element in the export namespace with the given text and appends it to the parent element.
	 * @param eventProperty the parent element
	 * @param elementName name of the new element
	 * @param value text content of the new element
	 */
    private void createTextElement(Element eventProperty, final String elementName, final String value) {
        final Element el = document.createElementNS(NAMESPACE_URI_NON_ROOT, elementName);
        el.setTextContent(value);
        eventProperty.appendChild(el);
    }

    /**
     * 导出文档内容为一个字符串
     *
     */
    private static String serializeToString(DOMImplementation domImpl, Document document) throws IOException {
        // The cast requires the DOM implementation to support DOM Level 3 Load and Save, or it
        // throws ClassCastException.
        final DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl;
        final LSSerializer serialize = domImplLS.createLSSerializer();
        serialize.getDomConfig().setParameter(SERIALIZER_PARAMETER, true);

        final LSOutput output = domImplLS.createLSOutput();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            // The encoding is set before writing so the serializer emits bytes in that charset; an
            // unsupported charset name makes bos.toString throw UnsupportedEncodingException, an
            // IOException.
            output.setEncoding(encoding);
            output.setByteStream(bos);
            serialize.write(document, output);
            // The string is computed before the finally block runs, and a ByteArrayOutputStream
            // keeps its bytes readable even after close.
            return bos.toString(encoding);
        }
        finally
        {
            ExceptionUtility.close(bos);
        }
    }

    private void generateScriptPackage() {
        List<Script> scripts;
        // The export requires a production script package version; a null one fails at the first
        // getVersion call below.
        ScriptPackageVersion scriptPackageVersion = eventDomainModelObject.getProductionScriptPackageVersion();
        Element scriptPackageElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE);
        
        String scriptPackageName = eventDomainModelObject.getScriptPackageName();
        // The package name is written as an attribute; the version, revision, description and
        // notes follow as child elements in that order, then one element per script.
        scriptPackageElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, scriptPackageName);
        this.eventDomainElement.appendChild(scriptPackageElement);
        
        final Element versionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE_VERSION);
        versionElement.setTextContent(scriptPackageVersion.getVersion());
        scriptPackageElement.appendChild(versionElement);
        
        final Element revisionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE_REVSION);
        // The revision is a long written in decimal, for example 42 becomes "42".
        revisionElement.setTextContent(Long.toString(scriptPackageVersion.getRevision()));
        scriptPackageElement.appendChild(revisionElement);
        
        final Element descriptionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
        // The description comes from the script package itself, not from the version being
        // exported.
        descriptionElement.setTextContent(scriptPackageVersion.getScriptPackage().getDescription());
        scriptPackageElement.appendChild(descriptionElement);
        
        final Element notesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT_PACKAGE_NOTES);
        notesElement.setTextContent(scriptPackageVersion.getNotes());
        scriptPackageElement.appendChild(notesElement);
        
        final Set<Script> set = scriptPackageVersion.getScripts();
        scripts = new ArrayList<Script>();
        scripts.addAll(set);
        // Sorting with ScriptComparator fixes the script element order regardless of the set's
        // iteration order.
        Collections.sort(scripts, new ScriptComparator());    
        for(Script script : scripts) {
            final Element scriptElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_SCRIPT);
            final String scriptName = script.getName();
            scriptElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, scriptName);
            // getType_2 must not return null, since its toString is taken directly.
            final String scriptType = script.getType_2().toString();
            scriptElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_TYPE, scriptType);
            final String scriptCode = script.getCode();
            // A CDATA section lets the script code keep characters such as < and & without
            // escaping them as XML entities.
            scriptElement.appendChild(document.createCDATASection(scriptCode));
            scriptPackageElement.appendChild(scriptElement);
        }
    }
}
