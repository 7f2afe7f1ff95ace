/*
 * Builds an XML export of one event domain as a namespaced DOM tree and returns it as a serialized
 * string. The constructor creates the document, its root element and a detached event domain
 * element. export then fills them in a fixed order: version header elements on the root, then
 * properties from the domain's constants, response tracking entries, event properties from
 * predicates, and finally the production script package with each script's code in a CDATA
 * section. Constants, response configurations, predicates and scripts are sorted first, so child
 * order does not follow set iteration order. All generator methods share the document and event
 * domain element fields, and each call to export appends to that same tree.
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Each instance wraps one event domain and one DOM tree. Every element it creates uses the same
 * namespace URI, given as a literal at each call.
 */
public class IntegrationExportHelper
{
    /**
     * Used twice: as the encoding declared on the serializer output, and to turn the written bytes
     * back into a String. Both uses must share one value or characters outside ASCII would be
     * garbled.
     */
    private static final String encoding =
        decode(
            ""
        );

    // namespace
    //
    // notes:
    //  - specifying an empty namespace is equivalent to no namespace, however the xmlns attribute cannot have any value
    //  - for qualified element names, the prefix maps to a namespace, prefix :== <namespace>:
    //  - the prefix is defined using the xmlns:prefix attribute, so xmlns:pfx has the value <namespace>
    //  - in short... <prefix>:<element-name>, xmlns:<prefix>=<namespace>, xmlns="" === no namespace
    //
    public static final String NAMESPACE_URI_INTEGRATION =
        "http://www.integration-vendor.example/1.0/IntegrationImportExport";
    private static final String NAMESPACE_URI_NON_ROOT =
        "http://www.integration-vendor.example/1.0/IntegrationImportExport";

    // root element name
    private static final String ROOT_ELEMENT_NAME =
        decode(
            ""
        );

    // element names
    private static final String ELEMENT_NAME_EVENT_DOMAIN =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PROPERTIES =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PROPERTY =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PROPERTY_NAME =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PROPERTY_VALUE =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PROPERTY_DESCRIPTION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_FILE_FORMAT_VERSION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_INTEGRATION_VERSION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EXPORT_SOFTWARE_VERSION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_RESPONSE_TRACKING =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_RESPONSE_CONFIGURATION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SHORT_TEXT =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_FULL_TEXT =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_PHONE_DIGIT =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_CONTRIBUTION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTIES =
        decode(
            ""
        );
    /**
     * Public element names picked per predicate in addEventProperty: the list name for list
     * predicates, the string name otherwise.
     */
    public static final String ELEMENT_NAME_EVENT_PROPERTY_STRING =
        "StringProperty";
    public static final String ELEMENT_NAME_EVENT_PROPERTY_LIST =
        "ListProperty";
    private static final String ELEMENT_NAME_EVENT_PROPERTY_NAME =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_RANK =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_REQUIRED =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_VERSION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_REVSION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT_PACKAGE_NOTES =
        decode(
            ""
        );
    private static final String ELEMENT_NAME_SCRIPT =
        decode(
            ""
        );

    // content generation
    private static final String CONTENT_VERSION =
        decode(
            ""
        );
    private static final String CONTENT_VERSION_REQUIRED =
        decode(
            ""
        );

    // attribute names
    private static final String ATTRIBUTE_NAME_NAME =
        decode(
            ""
        );
    private static final String ATTRIBUTE_NAME_DESCRIPTION =
        decode(
            ""
        );
    private static final String ATTRIBUTE_NAME_SCRIPT_PACKAGE_NAME =
        decode(
            ""
        );
    private static final String ATTRIBUTE_NAME_SCRIPT_NAME =
        decode(
            ""
        );
    private static final String ATTRIBUTE_NAME_SCRIPT_TYPE = decode(
        "");
    private static final String XSD_FILE_NAME =
        decode(
            ""
        );

    /**
     * Source of every value written. Its response configurations, predicates and production script
     * package are read directly, while its constants come through the service.
     */
    private final EventDomain eventDomainModelObject;
    private final EventDomainConstantService eventDomainConstantService;
    /**
     * Kept so serializeToString can cast it to DOMImplementationLS. The builder's implementation
     * must therefore support DOM Load and Save.
     */
    private final DOMImplementation domImpl;
    private final Document document;
    /**
     * Shared parent for everything the generate methods add. It is attached under the root only in
     * createDocumentHeader.
     */
    private final Element eventDomainElement;
    /**
     * Index 0 names the attribute set on the root element in createDocumentHeader. Index 1 names
     * the serializer parameter switched on in serializeToString.
     */
    private static final String strings[] = { decode(""), decode("") };


    /**
     * Constructor.
     */
    public IntegrationExportHelper(EventDomain eventDomain, EventDomainConstantService eventDomainConstantService) throws ParserConfigurationException
    {
        this.eventDomainConstantService = eventDomainConstantService;
        eventDomainModelObject = eventDomain;
        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness matters because every element is created with createElementNS and a
        // namespace URI.
        documentbuilderfactory.setNamespaceAware(true);
        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        domImpl = documentbuilder.getDOMImplementation();
        // Creates the document together with its root element in the integration namespace. The
        // null argument means no document type node is added.
        document = domImpl.createDocument("http://www.integration-vendor.example/1.0/IntegrationImportExport", ROOT_ELEMENT_NAME, null);
        // Created detached here. createDocumentHeader appends it after the header elements, so it
        // always follows them under the root.
        eventDomainElement = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_EVENT_DOMAIN);
    }

    /**
     * Runs the steps in this order because each one appends to the end of its parent. Swapping
     * calls would reorder the sections in the output XML.
     */
    public String export() throws IOException
    {
        createDocumentHeader();
        generateProperties();
        generateResponseTracking();
        generateEventProperties();
        generateScriptPackage();
        return serializeToString(domImpl, document);
    }

    /**
     * Writes the root-level metadata: an attribute, four version elements in fixed order, and then
     * the event domain element carrying the domain's name and description as attributes.
     */
    private void createDocumentHeader()
    {
        // Sets the attribute named by strings[0] to the XSD_FILE_NAME constant on the root
        // element.
        document.getDocumentElement().setAttribute(
            strings[0],
            XSD_FILE_NAME
        );
        Element file_format_version = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_FILE_FORMAT_VERSION);
        file_format_version.setTextContent(CONTENT_VERSION);
        document.getDocumentElement().appendChild(file_format_version);
        Element export_software_version = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_EXPORT_SOFTWARE_VERSION);
        // Text comes from a new VersionInformation instance, so it reflects the software running
        // the export, not the domain being exported.
        export_software_version.setTextContent((new VersionInformation()).getVersionString());
        document.getDocumentElement().appendChild(export_software_version);
        Element import_software_version_req = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ);
        import_software_version_req.setTextContent(CONTENT_VERSION_REQUIRED);
        document.getDocumentElement().appendChild(import_software_version_req);
        Element integration_version = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_INTEGRATION_VERSION);
        // The version is trimmed; a null version passes null to setTextContent, which under the
        // DOM standard leaves the element with no text.
        integration_version.setTextContent(eventDomainModelObject.getIntegrationVersion() != null ? eventDomainModelObject.getIntegrationVersion().trim() : null);
        document.getDocumentElement().appendChild(integration_version);
        String script_name = eventDomainModelObject.getName();
        eventDomainElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, script_name);
        String description = eventDomainModelObject.getDescription();
        eventDomainElement.setAttribute(ATTRIBUTE_NAME_DESCRIPTION, description);
        // Appended last so it follows the four version elements. The later generate methods add
        // their sections inside it.
        document.getDocumentElement().appendChild(eventDomainElement);
    }

    /**
     * Serializes the document to a String using the configured encoding.
     */
    private static String serializeToString(DOMImplementation domImpl, Document document) throws IOException
    {
        // References.
        DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl;
        // The cast above throws ClassCastException if the DOM implementation lacks Load and Save
        // support.
        LSSerializer serializer = domImplLS.createLSSerializer();
        // Turns on the DOM configuration parameter named by strings[1] before writing.
        serializer.getDomConfig().setParameter(strings[1], true);
        LSOutput output = domImplLS.createLSOutput();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // The finally block hands the stream to ExceptionUtility.close whether writing or
        // converting succeeds or throws.
        try {
            // Serialize.
            // NOTE: When using a ByteArrayOutputStream, we should specify the encoding in the LSOutput.
            //       The locale has an affect on ByteArrayOutputStream.toString() if no encoding is specified in the output.
            output.setEncoding(encoding);
            output.setByteStream(stream);
            serializer.write(document, output);

            // Convert to String.
            return stream.toString(encoding);

        } finally {
            // Cleanup.
            ExceptionUtility.close(stream);
        }
    }

    /**
     * Writes one property element per event domain constant under a properties element, in name
     * order.
     */
    private void generateProperties()
    {
        Element properties_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_PROPERTIES);
        eventDomainElement.appendChild(properties_element);
        // The returned list is sorted in place, so the service must return a modifiable list.
        List<EventDomainConstant> eventDomainConstants = eventDomainConstantService.getEventDomainConstantsByEventDomain(eventDomainModelObject);
        Collections.sort(eventDomainConstants, new EventDomainConstantComparator());
        EventDomainConstant eventDomainConstant;
        // The add call sits in the for-update clause, so it runs after the body has assigned
        // eventDomainConstant via next(). The effect is one property per constant, in sorted
        // order. An empty list yields an empty properties element.
        for (Iterator<EventDomainConstant> iterator = eventDomainConstants.iterator(); iterator.hasNext(); addEventDomainProperty(properties_element, eventDomainConstant.getName(), eventDomainConstant.getDescription(), eventDomainConstant.getValue()))
        {
            eventDomainConstant = iterator.next();
        }

    }

    /**
     * Writes one response configuration element per configuration, each holding short text, full
     * text, phone digit and contribution in that order.
     */
    private void generateResponseTracking()
    {
        Element response_tracking = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_RESPONSE_TRACKING);
        eventDomainElement.appendChild(response_tracking);
        Set<ResponseConfiguration> response_configurations = eventDomainModelObject.getResponseConfigurations();
        // Copies the set into a list because sets cannot be sorted. This fixes the output order.
        ArrayList<ResponseConfiguration> response_configurations_list = new ArrayList(response_configurations);
        // Uses natural ordering, so ResponseConfiguration must be Comparable or sort throws
        // ClassCastException.
        Collections.sort(response_configurations_list);
        ResponseConfiguration response_configuration;
        for (Iterator<ResponseConfiguration> iterator = response_configurations_list.iterator(); iterator.hasNext();)
        {
            response_configuration = iterator.next();
            Element response_configuration_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_RESPONSE_CONFIGURATION);
            Element short_text_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SHORT_TEXT);
            short_text_element.setTextContent(response_configuration.getShortText());
            response_configuration_element.appendChild(short_text_element);
            Element full_text_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_FULL_TEXT);
            full_text_element.setTextContent(response_configuration.getFullText());
            response_configuration_element.appendChild(full_text_element);
            Element digit_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_PHONE_DIGIT);
            // A null digit leaves the element empty; otherwise its toString form is written, for
            // example 3 becomes "3".
            digit_element.setTextContent(response_configuration.getDigit() != null ? response_configuration.getDigit().toString() : null);
            response_configuration_element.appendChild(digit_element);
            Element contribution_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_CONTRIBUTION);
            // name() gives the enum constant's declared name. A null contribution throws
            // NullPointerException and aborts the export.
            contribution_element.setTextContent(response_configuration.getContribution().name());
            response_configuration_element.appendChild(contribution_element);
            response_tracking.appendChild(response_configuration_element);
        }

    }

    /**
     * Builds a property element with three text children — name, description and value — and
     * appends it to the given parent. Null values leave the matching child empty.
     */
    private void addEventDomainProperty(Element properties_element, String name, String description, String value)
    {
        Element property = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_PROPERTY);
        Element element_name = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_EVENT_PROPERTY_NAME);
        element_name.setTextContent(name);
        property.appendChild(element_name);
        Element element_description = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
        element_description.setTextContent(description);
        property.appendChild(element_description);
        Element element_value = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE);
        element_value.setTextContent(value);
        property.appendChild(element_value);
        properties_element.appendChild(property);
    }


    private void generateEventProperties()
    {
        // Copied into a new list so sorting does not touch the domain's own collection.
        List<Predicate> predicates = new ArrayList(eventDomainModelObject.getPredicates());
        Element event_props = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_EVENT_PROPERTIES);
        eventDomainElement.appendChild(event_props);
        // Natural ordering again, so Predicate must be Comparable.
        Collections.sort(predicates);
        Predicate predicate;
        // Same for-update pattern as generateProperties: each predicate is assigned by next()
        // before addEventProperty runs for it, keeping sorted order.
        for (Iterator<Predicate> iterator = predicates.iterator(); iterator.hasNext(); addEventProperty(event_props, predicate))
        {
            predicate = iterator.next();
        }

    }

    /**
     * Writes one predicate as either a list or a string property element. Shared children come
     * first: name, rank, important, required, validate. List predicates then get a list of values;
     * other predicates get a regular expression element.
     */
    private void addEventProperty(Element event_props, Predicate predicate)
    {
        String prop_name = predicate.isListPredicate() ? ELEMENT_NAME_EVENT_PROPERTY_LIST : ELEMENT_NAME_EVENT_PROPERTY_STRING;
        Element property = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", prop_name);
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_NAME, predicate.getName());

        // Rank is written in decimal, for example 5 becomes "5"; the three flags become "true" or
        // "false".
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_RANK, Integer.toString(predicate.getRankingNumber()));
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT, Boolean.toString(predicate.isImportant()));
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_REQUIRED, Boolean.toString(predicate.isRequired()));
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE, Boolean.toString(predicate.isValidateValues()));
        if (predicate.isListPredicate())
        {
            Element list_values = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport",
                    ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES);
            property.appendChild(list_values);
            String predicate_value;
            // Each value is cast to String, so a non-String entry throws ClassCastException.
            // Values keep the collection's own iteration order, as they are not sorted.
            for (Iterator iterator = predicate.getValues().iterator(); iterator.hasNext(); createTextElement(list_values, ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE, predicate_value))
            {
                predicate_value = (String)iterator.next();
            }
            event_props.appendChild(property);
            // The early return keeps list properties from also getting the regular expression
            // element below.
            return;
        }
        // Checked only when assertions are enabled with -ea; otherwise any non-list predicate is
        // treated as a text predicate.
        assert predicate.isTextPredicate();
        // A null expression leaves the element empty rather than omitting it.
        createTextElement(property, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR, predicate.getValidateRegularExpression());
        event_props.appendChild(property);
    }

    /**
     * Shared helper for a child element with text content in the integration namespace. It appends
     * to the given parent, so call order sets child order.
     */
    private void createTextElement(Element property, String elementName, String elementValue)
    {
        Element element_name = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", elementName);
        element_name.setTextContent(elementValue);
        property.appendChild(element_name);
    }


    /**
     * Writes the production script package: version, revision, description and notes, then one
     * script element per script sorted by type and name.
     */
    private void generateScriptPackage()
    {
        // Must be non-null, as must its script package, or the getters below throw
        // NullPointerException.
        ScriptPackageVersion pkg_version = eventDomainModelObject.getProductionScriptPackageVersion();
        Element script_package_el = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE);
        String script_name = eventDomainModelObject.getScriptPackageName();
        script_package_el.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, script_name);
        eventDomainElement.appendChild(script_package_el);
        Element version = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE_VERSION);
        version.setTextContent(pkg_version.getVersion());
        script_package_el.appendChild(version);
        Element revision = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE_REVSION);
        // Revision is a long written in decimal, for example 12 becomes "12".
        revision.setTextContent(Long.toString(pkg_version.getRevision()));
        script_package_el.appendChild(revision);
        Element description = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
        description.setTextContent(pkg_version.getScriptPackage().getDescription());
        script_package_el.appendChild(description);
        Element notes = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT_PACKAGE_NOTES);
        notes.setTextContent(pkg_version.getNotes());
        script_package_el.appendChild(notes);
        Set<Script> scripts = pkg_version.getScripts();
        List<Script> script_list = new ArrayList<Script>();
        // Copied into a list so it can be sorted; the order then follows ScriptComparator instead
        // of set iteration order.
        script_list.addAll(scripts);
        Collections.sort(script_list, new ScriptComparator());
        Script script;
        for (Iterator<Script> iterator = script_list.iterator(); iterator.hasNext();)
        {
            script = iterator.next();
            Element script_element = document.createElementNS("http://www.integration-vendor.example/1.0/IntegrationImportExport", ELEMENT_NAME_SCRIPT);
            String script_el_name = script.getName();
            script_element.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, script_el_name);
            // toString of the type is written as the attribute, while sorting uses its ordinal.
            String script_type = script.getType().toString();
            script_element.setAttribute(ATTRIBUTE_NAME_SCRIPT_TYPE, script_type);
            String script_code = script.getCode();
            // CDATA keeps characters such as < and & in the script code literal instead of
            // escaping them as entities.
            CDATASection cdata = document.createCDATASection(script_code);
            script_element.appendChild(cdata);
            script_package_el.appendChild(script_element);
        }

    }

    // Decodes a stored string by XOR-ing each character with a repeating five-value key.
    private static String decode(String encoded)
    {
        // Works on a copy of the characters, so the argument is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The position modulo 5 picks one of five key values, so the key repeats every five
            // characters. For example, index 7 gives 7 % 5 = 2 and uses the third case.
            switch (index % 5)
            {
            case 0:
                key = 16;
                break;
            case 1:
                key = 96;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 33;
                break;
            default:
                key = 91;
                break;
            }
            // XOR with the same key is its own inverse: applying it twice with the same key
            // sequence returns the input.
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern returns the canonical pooled String for this content, so equal results share one
        // instance.
        return new String(chars).intern();
    }

    /**
     * Orders scripts with nulls first, then by the type's enum ordinal, then by name within a
     * type.
     */
    private static class ScriptComparator
        implements Comparator<Script>, Serializable
    {

        public int compare(Script s1, Script s2)
        {
            // Two nulls are equal and any null sorts before a non-null script, so a null entry
            // never reaches the getters below.
            if (s1 == null && s2 == null)
            {
                return 0;
            }
            if (s1 == null)
            {
                return -1;
            }
            if (s2 == null)
            {
                return 1;
            }
            // Reference comparison is enough here because enum constants are singletons.
            if (s1.getType() != s2.getType())
            {
                // Ordinals are small and non-negative, so the difference cannot overflow. For
                // example, ordinals 0 and 2 give -2, which puts the first script earlier.
                return s1.getType().ordinal() - s2.getType().ordinal();
            } else
            {
                // Same type falls back to case-sensitive name order; a null name throws
                // NullPointerException.
                return s1.getName().compareTo(s2.getName());
            }
        }

    }

    /**
     * Orders constants by name with no null handling, so a null constant or name throws
     * NullPointerException during sort.
     */
    private static class EventDomainConstantComparator
        implements Comparator<EventDomainConstant>, Serializable
    {

        public int compare(EventDomainConstant e1, EventDomainConstant e2)
        {
            // String.compareTo compares UTF-16 code units, so uppercase sorts before lowercase:
            // "Zeta" comes before "alpha" because 'Z' (90) is less than 'a' (97).
            return e1.getName().compareTo(e2.getName());
        }

    }
}
