/*
 * Builds and reads APXML through JDOM. Callers add one method and one incident to the root, then
 * events under the incident, then variables under events or the incident. getDocument creates an
 * empty root when no document is held, so every reader and builder starts from a document.
 * updateMessage copies the document into the string field, and updateDocument parses that string
 * back. Because the document field is transient, only the string survives serialization, and
 * updateDocument must be called afterwards to rebuild the tree.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.APXMLEventMessageType;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.foundation.component.variables.Variable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Wraps an APXML document rooted at "telviro". It holds at most one method and one incident,
 * with events nested under the incident. The message field keeps a string copy.
 */
public class APXMLData extends TelviRoObject{

	// APXML elements
	public static final String TELVIRO_ELEMENT = "telviro";
	public static final String METHOD_ELEMENT = "method";
	public static final String METHOD_TYPE = "methodType";
	public static final String INCIDENT_ELEMENT = "incident";
	public static final String INCIDENT_ID = "incidentId";
	public static final String EVENT_ELEMENT = "event";
	public static final String EVENT_ID = "eventId";
	public static final String EVENT_DOMAIN = "domain";
	public static final String ATTR_ID = "id";




	/**
	 * Parse failures are printed and swallowed, so invalid XML leaves the previously held document
	 * in place.
	 */
	public void setXML(String xml) {
		createDocument(xml);
	}

	public String getXML() {
		XMLOutputter output = new XMLOutputter();
		return output.outputString(getDocument());
	}

	public void setDocument(Document document) {
		messageDocument = document;
	}

	public Document getDocument() {
		// Lazy creation means a newly built object, or one whose document was dropped, yields a
		// bare "telviro" root instead of null.
		if (messageDocument == null) {
			initalizeDocument();
		}
		return messageDocument;
	}

	private void createDocument(String xmlString) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			StringReader reader = new StringReader(xmlString);
			// setDocument is reached only after a successful build. Any exception, including a
			// null string given to StringReader, skips it.
			setDocument(builder.build(reader));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initalizeDocument() {
		Element root = new Element(TELVIRO_ELEMENT);
		this.messageDocument = new Document(root);

	}

	/**
	 * The element is built before the duplicate check, but the check throws before addContent. A
	 * second call therefore leaves the existing method untouched.
	 */
	public void addMethod(APXMLEventMessageType methodType){
		Element methodElement = new Element(METHOD_ELEMENT);
    	methodElement.setAttribute(METHOD_TYPE,methodType.toString());
    	Element root = this.getDocument().getRootElement();
    	if(root.getChildren(METHOD_ELEMENT).size()>0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_METHOD));
		}
    	root.addContent(methodElement);
    }

    /**
     * Like addMethod, it allows only one incident as a direct child of the root and throws on a
     * second.
     */
    public void addIncident(String incidentId){
    	Element incidentElement = new Element(INCIDENT_ELEMENT);
    	incidentElement.setAttribute(INCIDENT_ID, incidentId);
    	Element root = this.getDocument().getRootElement();
    	if(root.getChildren(INCIDENT_ELEMENT).size()>0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_INCIDENT));
		}
    	root.addContent(incidentElement);
    }

    /**
     * Requires addIncident to have run first. Otherwise getChild returns null and the event cannot
     * be attached.
     */
    public void addEvent(String eventId, String eventDomain) {
    	Element eventElement = new Element(EVENT_ELEMENT);
    	eventElement.setAttribute(EVENT_ID,eventId);
    	eventElement.setAttribute(EVENT_DOMAIN,eventDomain);
    	Element root = this.getDocument().getRootElement();
    	Element incident = root.getChild(INCIDENT_ELEMENT);
    	incident.addContent(eventElement);
    }

    /**
     * The event id must already exist under the incident. getEventNode returns null for an unknown
     * id, and adding to it then fails.
     */
    public void addEventVariable(String eventId, Variable eventVar) {
    	Element elementToAdd = eventVar.createElement();
    	Element event = getEventNode(eventId);
    	event.addContent(elementToAdd);
    }

    /**
     * getIncidentNode throws TelviRoInvalidStateException with NO_INCIDENT when there is no
     * incident.
     */
    public void addIncidentVariable(Variable incidentVar) {
    	Element elementToAdd = incidentVar.createElement();
    	Element incident = getIncidentNode();
    	incident.addContent(elementToAdd);
    }

	/**
	 * Matches ids without regard to case and returns the first hit. For example, "ABC" finds an
	 * event stored as "abc". Returns null when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private Element getEventNode(String EventId){
		Element incidentNode = getIncidentNode();
   		List<Element> subElements = incidentNode.getChildren(EVENT_ELEMENT);
        for (Element subElement : subElements) {
			String xmlid = subElement.getAttributeValue(EVENT_ID);
			if (xmlid.compareToIgnoreCase(EventId) == 0) {
				return subElement;
			}
		}
        return null;
    }

    private Element getIncidentNode(){
    	Element root = this.getDocument().getRootElement();
    	Element incidentNode = root.getChild(INCIDENT_ELEMENT);
    	if(incidentNode == null){
    		throw new TelviRoInvalidStateException(logString(LogMessages.NO_INCIDENT));
    	}
    	return incidentNode;
    }

	/**
	 * Must be called after building the document for the string field to reflect it. Edits made to
	 * the document afterwards are not copied until it is called again.
	 */
	public void updateMessage(){
		this.message = getXML();
	}

	/**
	 * Rebuilds the document from the string field through the same error handling as setXML. If
	 * the message is null or invalid, the current document is kept.
	 */
	public void updateDocument() {
		createDocument(message);
	}

	/**
	 * Ids come back in document order, and event elements without an eventId attribute are
	 * skipped.
	 */
	public List<String> getEventIds() {
		List<String> eventIds = new LinkedList<String>();
    	Element root = this.getDocument().getRootElement();
    	Element incident = root.getChild(INCIDENT_ELEMENT);
		@SuppressWarnings("unchecked") List<Element> events = incident.getChildren(EVENT_ELEMENT);
		for(Element e : events){
			String eventId = e.getAttributeValue(EVENT_ID);
			if(eventId != null){
				eventIds.add(eventId);
			}
		}
		return eventIds;
	}

	public String getIncidentId() {
    	Element root = this.getDocument().getRootElement();
    	Element incident = root.getChild(INCIDENT_ELEMENT);
    	return incident.getAttributeValue(INCIDENT_ID);
	}

	/**
	 * Each event element is turned into an Event by EventImpl.create and stamped with the incident
	 * id read from the same document.
	 */
	public List<Event> extractEvents() {
		List<Event> events = new ArrayList<Event>();
		Element rootElement = this.getDocument().getRootElement();
		Element incidentElement = rootElement.getChild(INCIDENT_ELEMENT);
		@SuppressWarnings("unchecked") List<Element> eventElements = incidentElement.getChildren(EVENT_ELEMENT);
		for(Element element : eventElements){
			Event event = EventImpl.create(element);
			event.setIncidentId(getIncidentId());
			events.add(event);
		}
		return events;
	}

	/**
	 * Reverses addMethod. Enum.valueOf throws if the stored text is not a constant name, or if the
	 * attribute is missing.
	 */
	public APXMLEventMessageType getMethodType(){
		Element rootElement = this.getDocument().getRootElement();
		Element methodElement = rootElement.getChild(METHOD_ELEMENT);
		if(methodElement == null){
			throw new TelviRoInvalidStateException(logString(LogMessages.NO_METHOD));
		}
		return APXMLEventMessageType.valueOf(methodElement.getAttributeValue(METHOD_TYPE));
	}

   	private String message;
   	private transient Document messageDocument;
}
