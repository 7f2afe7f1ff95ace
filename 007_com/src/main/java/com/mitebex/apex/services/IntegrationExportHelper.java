/*
 * Turns one event domain model into an XML export text. The constructor prepares a namespace-aware
 * DOM document with its root element and a detached event domain element. export then fills the
 * document in a fixed order: version header, named constants fetched through the constant service,
 * sorted response configurations, sorted predicates as event properties, and the production script
 * package with its scripts. It then serializes everything to a string. All builder methods share
 * the document and the event domain element, and every child element is created in the same
 * namespace URI; since each builder only appends, a second export on the same instance would add
 * every section again.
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
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class IntegrationExportHelper
{

  /**
   * Character set used both for the serializer's byte output and for turning those bytes back into
   * a String, so the two always agree.
   */
  private static final String encoding = decode("");
  public static final String NAMESPACE_URI_INTEGRATION = "http://www.vendor.example/1.0/IntegrationImportExport";

  private static final String NAMESPACE_URI_NON_ROOT = "http://www.vendor.example/1.0/IntegrationImportExport";

  /**
   * These element and attribute names are stored masked and unmasked through decode when the class
   * initializes, so identify elements by the constant names when editing the output layout.
   */
  private static final String ROOT_ELEMENT_NAME = decode("");
  private static final String ELEMENT_NAME_EVENT_DOMAIN = decode("");
  private static final String ELEMENT_NAME_PROPERTIES = decode("");
  private static final String ELEMENT_NAME_PROPERTY = decode("");
  private static final String ELEMENT_NAME_PROPERTY_NAME = decode("");
  private static final String ELEMENT_NAME_PROPERTY_VALUE = decode("");
  private static final String ELEMENT_NAME_PROPERTY_DESCRIPTION = decode("");
  private static final String ELEMENT_NAME_FILE_FORMAT_VERSION = decode("");
  private static final String ELEMENT_NAME_INTEGRATION_VERSION = decode("");
  private static final String ELEMENT_NAME_EXPORT_SOFTWARE_VERSION = decode("");
  private static final String ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ = decode("");
  private static final String ELEMENT_NAME_RESPONSE_TRACKING = decode("");
  private static final String ELEMENT_NAME_RESPONSE_CONFIGURATION = decode("");
  private static final String ELEMENT_NAME_SHORT_TEXT = decode("");
  private static final String ELEMENT_NAME_FULL_TEXT = decode("");
  private static final String ELEMENT_NAME_PHONE_DIGIT = decode("");
  private static final String ELEMENT_NAME_CONTRIBUTION = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTIES = decode("");
  /**
   * These two names are public and unmasked, and addEventProperty picks one per predicate, so the
   * element tag itself tells a reader whether the property is a list or free text.
   */
  public static final String ELEMENT_NAME_EVENT_PROPERTY_STRING = "StringProperty";
  public static final String ELEMENT_NAME_EVENT_PROPERTY_LIST = "ListProperty";
  private static final String ELEMENT_NAME_EVENT_PROPERTY_NAME = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_RANK = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_REQUIRED = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES = decode("");
  private static final String ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE = decode("");
  private static final String ELEMENT_NAME_SCRIPT_PACKAGE = decode("");
  private static final String ELEMENT_NAME_SCRIPT_PACKAGE_VERSION = decode("");
  private static final String ELEMENT_NAME_SCRIPT_PACKAGE_REVSION = decode("");
  private static final String ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION = decode("");
  private static final String ELEMENT_NAME_SCRIPT_PACKAGE_NOTES = decode("");
  private static final String ELEMENT_NAME_SCRIPT = decode("");

  private static final String CONTENT_VERSION = decode("");
  private static final String CONTENT_VERSION_REQUIRED = decode("");
  private static final String ATTRIBUTE_NAME_NAME = decode("");
  private static final String ATTRIBUTE_NAME_DESCRIPTION = decode("");
  private static final String ATTRIBUTE_NAME_SCRIPT_PACKAGE_NAME = decode("");
  private static final String ATTRIBUTE_NAME_SCRIPT_NAME = decode("");
  private static final String ATTRIBUTE_NAME_SCRIPT_TYPE = decode("");

  private static final String XSD_FILE_NAME = decode("");

  /**
   * Source model read by every generate step and by the header.
   */
  private final EventDomain eventDomainModelObject;
  private final EventDomainConstantService eventDomainConstantService;
  /**
   * Kept so serializeToString can cast it to the load-and-save interface that creates the
   * serializer.
   */
  private final DOMImplementation domImpl;
  private final Document document;
  /**
   * Created in the constructor but attached to the root only at the end of createDocumentHeader;
   * the later generate methods append their sections to it, so it must exist before export runs.
   */
  private final Element eventDomainElement;

  /**
   * Throws ParserConfigurationException if no document builder can be created; no content is
   * written until export is called.
   */
  public IntegrationExportHelper(EventDomain eventDomainModelObject,
                                 EventDomainConstantService eventDomainConstantService) throws ParserConfigurationException
  {
    this.eventDomainConstantService = eventDomainConstantService;
    this.eventDomainModelObject = eventDomainModelObject;
    // Namespace awareness is turned on so createElementNS binds each element to the namespace URI
    // instead of treating the name as a plain tag.
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware(true);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    domImpl = documentBuilder.getDOMImplementation();
    // The document is created with its root element already in place, so getDocumentElement is
    // non-null for all later steps.
    document = domImpl.createDocument(NAMESPACE_URI_INTEGRATION, ROOT_ELEMENT_NAME, null);
    eventDomainElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EVENT_DOMAIN);
  }

  /**
   * Unmasks a stored string by XOR-ing each character with a repeating five-value key.
   */
  private static String decode(String masked)
  {
    // Each position i uses the key chosen by i % 5, so the key cycles every five characters; for
    // example index 7 uses the same key as index 2. Because XOR is its own inverse, passing the
    // result through this method again restores the masked input. An empty input returns an empty
    // string.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 21;
          break;
        case 1:
          key = 76;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 62;
          break;
        default:
          key = 114;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal unmasked constants share one String object.
    return new String(chars).intern();
  }

  public String export() throws IOException
  {
    // The order of these calls fixes the order of sections under the event domain element;
    // createDocumentHeader must run first because it attaches that element to the root.
    createDocumentHeader();
    generateProperties();
    generateResponseTracking();
    generateEventProperties();
    generateScriptPackage();
    return serializeToString(domImpl, document);
  }

  private void createDocumentHeader()
  {
    // Adds a root attribute whose value is the schema file-name constant; plain setAttribute
    // creates it without a namespace.
    document.getDocumentElement().setAttribute(decode(""),
                                               XSD_FILE_NAME);

    // The four version elements go directly under the root, ahead of the event domain element that
    // is appended at the end of this method.
    Element element = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_FILE_FORMAT_VERSION);
    element.setTextContent(CONTENT_VERSION);
    document.getDocumentElement().appendChild(element);

    element = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_EXPORT_SOFTWARE_VERSION);
    // The exporting software's version is read at export time from VersionInformation rather than
    // stored in a constant.
    element.setTextContent(new VersionInformation().getVersionString());
    document.getDocumentElement().appendChild(element);

    element = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_IMPORT_SOFTWARE_VERSION_REQ);
    element.setTextContent(CONTENT_VERSION_REQUIRED);
    document.getDocumentElement().appendChild(element);

    element = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_INTEGRATION_VERSION);
    element.setTextContent(eventDomainModelObject.getIntegrationVersion());
    document.getDocumentElement().appendChild(element);

    String integrationName = eventDomainModelObject.getName();
    // The model's name and description become attributes of the event domain element, not child
    // elements.
    eventDomainElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, integrationName);

    String integrationDescription = eventDomainModelObject.getDescription();
    eventDomainElement.setAttribute(ATTRIBUTE_NAME_DESCRIPTION, integrationDescription);

    document.getDocumentElement().appendChild(eventDomainElement);
  }

  private void generateProperties()
  {
    final Element propertiesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT, ELEMENT_NAME_PROPERTIES);
    eventDomainElement.appendChild(propertiesElement);

    // The list returned by the service is sorted in place, so it has to be modifiable; constants
    // with equal names keep their fetched order because Collections.sort is stable.
    final List<EventDomainConstant> eventDomainConstants = eventDomainConstantService.getEventDomainConstantsByEventDomain(eventDomainModelObject);
    Collections.sort(eventDomainConstants, new EventDomainConstantComparator());
    for (final EventDomainConstant eventDomainConstant : eventDomainConstants)
    {
      addEventDomainProperty(propertiesElement,
                             eventDomainConstant.getName(),
                             eventDomainConstant.getDescription(),
                             eventDomainConstant.getValue());
    }
  }

  private void generateResponseTracking()
  {
    final Element responseTrackingElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                     ELEMENT_NAME_RESPONSE_TRACKING);
    eventDomainElement.appendChild(responseTrackingElement);

    final Set<ResponseConfiguration> responseConfigurations = eventDomainModelObject.getResponseConfigurations();
    // The set is copied into a list because a Set has no sort order; Collections.sort then uses
    // ResponseConfiguration's natural ordering.
    final ArrayList<ResponseConfiguration> list = new ArrayList<ResponseConfiguration>(responseConfigurations);
    Collections.sort(list);
    for (ResponseConfiguration responseConfiguration : list)
    {
      Element responseConfigurationElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                      ELEMENT_NAME_RESPONSE_CONFIGURATION);

      Element shortTextElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                          ELEMENT_NAME_SHORT_TEXT);
      shortTextElement.setTextContent(responseConfiguration.getShortText());
      responseConfigurationElement.appendChild(shortTextElement);

      Element fullTextElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                         ELEMENT_NAME_FULL_TEXT);
      fullTextElement.setTextContent(responseConfiguration.getFullText());
      responseConfigurationElement.appendChild(fullTextElement);

      Element digitElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                      ELEMENT_NAME_PHONE_DIGIT);
      // A null digit passes null to setTextContent, which leaves the element empty rather than
      // writing the text "null"; a digit of 5 becomes "5".
      digitElement.setTextContent(responseConfiguration.getDigit() == null ? null : responseConfiguration.getDigit().toString());
      responseConfigurationElement.appendChild(digitElement);

      Element contributionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                             ELEMENT_NAME_CONTRIBUTION);
      // The contribution is written as its enum constant name, so a non-null contribution is
      // required here.
      contributionElement.setTextContent(responseConfiguration.getContribution().name());
      responseConfigurationElement.appendChild(contributionElement);

      responseTrackingElement.appendChild(responseConfigurationElement);
    }
  }

  /**
   * Builds one property entry holding name, description and value child elements, in that order,
   * and appends it to the given container.
   */
  private void addEventDomainProperty(Element propertiesElement,
                                      String eventDomainName,
                                      String eventDomainDecription,
                                      String eventDomainValue)
  {
    final Element eventDomainPropertyElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                        ELEMENT_NAME_PROPERTY);
    final Element nameElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                         ELEMENT_NAME_EVENT_PROPERTY_NAME);
    nameElement.setTextContent(eventDomainName);
    eventDomainPropertyElement.appendChild(nameElement);

    final Element descriptionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
    descriptionElement.setTextContent(eventDomainDecription);
    eventDomainPropertyElement.appendChild(descriptionElement);

    final Element valueElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                          ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE);
    valueElement.setTextContent(eventDomainValue);
    eventDomainPropertyElement.appendChild(valueElement);

    propertiesElement.appendChild(eventDomainPropertyElement);
  }

  private void generateEventProperties()
  {
    // Predicates are copied into a new list so sorting by their natural order leaves the model's
    // own collection untouched.
    final List<Predicate> predicates = new ArrayList<Predicate>(eventDomainModelObject.getPredicates());
    final Element eventPropertiesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                    ELEMENT_NAME_EVENT_PROPERTIES);
    eventDomainElement.appendChild(eventPropertiesElement);
    Collections.sort(predicates);
    for (Predicate predicate : predicates)
    {
      addEventProperty(eventPropertiesElement, predicate);
    }
  }

  private void addEventProperty(Element eventPropertiesElement,
                                Predicate predicate)
  {
    // The list-or-string choice is made here and again at the branch below; both rest on
    // isListPredicate, so the tag and the nested content stay consistent.
    final String eventPropertyName = predicate.isListPredicate() ? ELEMENT_NAME_EVENT_PROPERTY_LIST
      : ELEMENT_NAME_EVENT_PROPERTY_STRING;

    final Element eventPropertyElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                  eventPropertyName);
    createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_NAME, predicate.getName());
    // Rank and the three flags are written as text, for example rank 3 as "3" and a flag as "true"
    // or "false".
    createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_RANK, Integer.toString(predicate.getRankingNumber()));
    createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_IMPORTANT, Boolean.toString(predicate.isImportant()));
    createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_REQUIRED, Boolean.toString(predicate.isRequired()));
    createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE, Boolean.toString(predicate.isValidateValues()));

    if (predicate.isListPredicate())
    {
      final Element valuesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                             ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUES);
      eventPropertyElement.appendChild(valuesElement);
      // One value element is written per entry, in the order getValues iterates, all inside a
      // single values container.
      for (final String predicateValue : predicate.getValues())
      {
        createTextElement(valuesElement, ELEMENT_NAME_EVENT_PROPERTY_LIST_VALUE, predicateValue);
      }
    }
    else
    {
      // Anything not a list predicate is expected to be a text predicate; the assertion is checked
      // only when assertions are enabled, otherwise the regular expression element is written
      // regardless.
      assert predicate.isTextPredicate();
      createTextElement(eventPropertyElement, ELEMENT_NAME_EVENT_PROPERTY_VALIDATE_REG_EXPR,
                        predicate.getValidateRegularExpression());
    }

    eventPropertiesElement.appendChild(eventPropertyElement);

  }

  /**
   * Shared helper that creates a namespaced child with the given text and appends it to the
   * parent, used for every simple value of an event property.
   */
  private void createTextElement(Element parentElement,
                                 String elementName,
                                 String text)
  {
    final Element valueElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                          elementName);
    valueElement.setTextContent(text);
    parentElement.appendChild(valueElement);
  }

  private static String serializeToString(DOMImplementation implementation,
                                          Document document) throws IOException
  {
    // The cast requires the DOM implementation to support load and save, which the JDK's default
    // builder implementation does.
    DOMImplementationLS domImplLS = (DOMImplementationLS) implementation;
    LSSerializer serializer = domImplLS.createLSSerializer();
    // A serializer option named by a masked constant is switched on before writing.
    serializer.getDomConfig().setParameter(decode(""), true);
    LSOutput output = domImplLS.createLSOutput();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      output.setEncoding(encoding);
      output.setByteStream(out);
      serializer.write(document, output);
      // Bytes are decoded with the same charset they were written in; an unsupported charset name
      // raises UnsupportedEncodingException, which is an IOException.
      return out.toString(encoding);
    }
    finally
    {
      // Closing a ByteArrayOutputStream has no effect on its buffer, so the string returned above
      // is already complete.
      ExceptionUtility.close(out);
    }
  }

  private void generateScriptPackage()
  {
    // A production script package version is required, since every value in this section except
    // the package name is read from it; a null one would fail at the first getter call.
    final ScriptPackageVersion productionScriptPackageVersion = eventDomainModelObject.getProductionScriptPackageVersion();

    final Element scriptPackageElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                  ELEMENT_NAME_SCRIPT_PACKAGE);

    String scriptPackageName = eventDomainModelObject.getScriptPackageName();
    scriptPackageElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, scriptPackageName);

    eventDomainElement.appendChild(scriptPackageElement);

    final Element versionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                            ELEMENT_NAME_SCRIPT_PACKAGE_VERSION);
    versionElement.setTextContent(productionScriptPackageVersion.getVersion());
    scriptPackageElement.appendChild(versionElement);

    final Element revisionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                             ELEMENT_NAME_SCRIPT_PACKAGE_REVSION);
    // The revision is written as a decimal number, for example 12 becomes "12".
    revisionElement.setTextContent(Long.toString(productionScriptPackageVersion.getRevision()));
    scriptPackageElement.appendChild(revisionElement);

    final Element descriptionElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                                ELEMENT_NAME_SCRIPT_PACKAGE_DESCRIPTION);
    descriptionElement.setTextContent(productionScriptPackageVersion.getScriptPackage().getDescription());
    scriptPackageElement.appendChild(descriptionElement);

    final Element notesElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                          ELEMENT_NAME_SCRIPT_PACKAGE_NOTES);
    notesElement.setTextContent(productionScriptPackageVersion.getNotes());
    scriptPackageElement.appendChild(notesElement);

    final Set<Script> scripts = productionScriptPackageVersion.getScripts();

    final List<Script> scriptList = new ArrayList<Script>();
    scriptList.addAll(scripts);

    // Scripts are copied out of the set and ordered by ScriptComparator so the export lists them
    // in the same order on every run.
    Collections.sort(scriptList, new ScriptComparator());

    for (Script script : scriptList)
    {
      final Element scriptElement = document.createElementNS(NAMESPACE_URI_NON_ROOT,
                                                             ELEMENT_NAME_SCRIPT);

      String scriptName = script.getName();
      scriptElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_NAME, scriptName);

      String scriptType = script.getType().toString();
      scriptElement.setAttribute(ATTRIBUTE_NAME_SCRIPT_TYPE, scriptType);

      String scriptCode = script.getCode();
      // The code goes into a CDATA section so characters such as < and & appear unescaped in the
      // output.
      scriptElement.appendChild(document.createCDATASection(scriptCode));

      scriptPackageElement.appendChild(scriptElement);
    }
  }

  /**
   * Orders constants by name with String.compareTo, which compares by character code, so uppercase
   * sorts before lowercase: "Zone" precedes "area". A null name would throw.
   */
  private static class EventDomainConstantComparator implements Comparator<EventDomainConstant>,
                                                                Serializable
  {
    private EventDomainConstantComparator()
    {
    }

    @Override
    public int compare(EventDomainConstant first,
                       EventDomainConstant second)
    {
      return first.getName().compareTo(second.getName());
    }
  }

  /**
   * Orders scripts by type first, then by name; null scripts come before any non-null script.
   */
  private static class ScriptComparator implements Comparator<Script>, Serializable
  {
    private ScriptComparator()
    {
    }

    @Override
    public int compare(Script left,
                       Script right)
    {
      if (left == null && right == null)
      {
        return 0;
      }
      else if (left == null)
      {
        return -1;
      }
      else if (right == null)
      {
        return 1;
      }
      else if (left.getType() != right.getType())
      {
        // Subtracting ordinals gives the sign of the order without overflow, since ordinals are
        // small non-negative values; types with ordinals 0 and 2 give -2, so the first script
        // sorts first.
        return left.getType().ordinal() - right.getType().ordinal();
      }
      else
      {
        // Within the same type, names compare by character code as in String.compareTo, and a null
        // name would throw.
        return left.getName().compareTo(right.getName());
      }
    }
  }

}
