/*
 * Builds and reads an XML message whose root holds at most one method element and at most one
 * incident element, and the incident holds event elements that carry ids, domains and variable
 * elements. Any accessor creates an empty root on first use, so callers add the method and
 * incident first, then events, then variables keyed by event id. The parsed document and the
 * string form live in separate fields. updateMessage writes the document into the string, and
 * updateDocument parses the string back, so the two only agree after one of these calls.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class APXMLData extends TelviRoObject
{
	public void setXML(final String xml)
	{
		this.createDocument(xml);
	}

	public String getXML()
	{
		// This goes through getDocument, so serializing before anything is set yields just the
		// empty root element.
		return new XMLOutputter().outputString(getDocument());
	}

	public void setDocument(final Document doc)
	{
		this.messageDocument = doc;
	}

	public Document getDocument()
	{
		// The document is built lazily, so every reader and writer below works on a root element
		// even when nothing was set or parsed.
		if( this.messageDocument == null )
			this.initalizeDocument();
		return messageDocument;
	}

	private void createDocument(final String xml)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// external entities are never resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// When parsing throws, setDocument is skipped and the previous document stays in
			// place.
			Document doc = builder.build(new StringReader(xml));
			setDocument(doc);
		} catch( Exception ex )
		{
			// the exception is also logged by the ExceptionLogging aspect woven into this handler
			ex.printStackTrace();
		}
	}

	public void initalizeDocument()
	{
		Element root = new Element(TELVIRO_ELEMENT);
		this.messageDocument = new Document(root);
	}

	public void addMethod(APXMLEventMessageType method)
	{
		Element methodNode = new Element(METHOD_ELEMENT);
		methodNode.setAttribute(METHOD_TYPE, method.toString());
		Element parent = this.getDocument().getRootElement();
		List existing = parent.getChildren(METHOD_ELEMENT);
		// The check runs before addContent, so a second call throws and the first method element
		// is kept unchanged.
		if( existing.size() > 0 )
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_METHOD));
		parent.addContent(methodNode);
	}

	public void addIncident(String incidentId)
	{
		Element incident = new Element(INCIDENT_ELEMENT);
		incident.setAttribute(INCIDENT_ID, incidentId);
		Element root = this.getDocument().getRootElement();

		List existing = root.getChildren(INCIDENT_ELEMENT);
		// As with methods, a second incident is refused before anything is added.
		if( existing.size() > 0 )
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_INCIDENT));

		root.addContent(incident);
	}

    /**
     *
     * @param eventId The id of the event
     * @param domain The name of the domain
     */
	public void addEvent(String eventId, String domain)
	{
        Element event = new Element(EVENT_ELEMENT);
        event.setAttribute(EVENT_ID, eventId);
        event.setAttribute(EVENT_DOMAIN, domain);
        Element root = getDocument().getRootElement();
        Element incident = root.getChild(INCIDENT_ELEMENT);
        // Events go under the incident element, so addIncident has to be called before addEvent.
        incident.addContent(event);
	}
		
	public void addEventVariable(String eventId, Variable variable)
	{
		Element variableElement = variable.createElement();
		// The lookup goes through getIncidentNode, which throws when the document has no incident.
		Element eventNode = this.getEventNode(eventId);
		eventNode.addContent(variableElement);
	}
	
	public void addIncidentVariable(Variable variable)
	{
		Element variableElement = variable.createElement();
		Element incidentNode = this.getIncidentNode();
		incidentNode.addContent(variableElement);
	}

	private Element getEventNode(String eventId)
	{
		Element incidentNode = this.getIncidentNode();
		Iterator iter = incidentNode.getChildren(EVENT_ELEMENT).iterator();
		while( iter.hasNext() )
		{
			Element node = (Element)iter.next();
			// Ids match case-insensitively, so "E1" finds an event stored as "e1", and the first
			// match in document order wins.
			if(node.getAttributeValue(EVENT_ID).compareToIgnoreCase(eventId) == 0)
				return node;
		}
		// not found.
		return null;
	}

	private Element getIncidentNode()
	{
        Element node = getDocument().getRootElement().getChild(INCIDENT_ELEMENT);
        if(node == null)
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.NO_INCIDENT));
        }
        return node;
	}


	public void updateMessage()
	{
		// Stores the current document as a string in message. updateDocument parses that string
		// back, so the pair copies state between the two fields.
		this.message = this.getXML();
	}

	public void updateDocument()
	{
		this.createDocument(this.message);
	}
	
	//collects the ids of all events of the incident
	public List<String> getEventIds()
	{
		List<String> ids = new LinkedList<String>();
		// The loop reads only events under the root's incident element, and it skips events that
		// lack an eventId attribute.
		for (Element element : (List<Element>)getDocument().getRootElement().getChild(INCIDENT_ELEMENT).getChildren(EVENT_ELEMENT))
		{
			String id = element.getAttributeValue(EVENT_ID);
			if (id != null)
				ids.add(id);
		}
		
		return ids;
	}
	
	public String getIncidentId()
	{
		return getDocument().getRootElement().getChild(INCIDENT_ELEMENT).getAttributeValue(INCIDENT_ID);
	}
	
	public List<Event> extractEvents()
	{
		List<Event> events = new ArrayList<Event>();
		for (Element element : (List<Element>)getDocument().getRootElement().getChild(INCIDENT_ELEMENT).getChildren(EVENT_ELEMENT))
		{
			Event event = EventImpl.create(element);
			// Each extracted event gets the id of the single incident it was read from.
			event.setIncidentId(getIncidentId());
			events.add(event);
		}
		return events;
	}
	
	public APXMLEventMessageType getMethodType()
	{
		Element method = getDocument().getRootElement().getChild(METHOD_ELEMENT);
		if(method == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.NO_METHOD));
		}
		// Enum valueOf throws IllegalArgumentException when the stored attribute does not name a
		// constant of the type.
		return APXMLEventMessageType.valueOf(method.getAttributeValue(METHOD_TYPE));
	}
	
	//===TAGS===
    public static final String TELVIRO_ELEMENT = "telviro";

    public static final String METHOD_ELEMENT = "method";
    public static final String METHOD_TYPE = "methodType";

    public static final String INCIDENT_ELEMENT = "incident";
    public static final String INCIDENT_ID = "incidentId";

    public static final String EVENT_ELEMENT = "event";
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_DOMAIN = "domain";

	public static final String ATTR_ID = "";
	//===END TAGS===
	//=== INSTANCE VARIABLES ===
	private String message;
	/**
	 * Because the field is transient, Java serialization skips it. The message string keeps the
	 * text that updateDocument can turn back into a document.
	 */
	private transient Document messageDocument;
    //=== END INSTANCE VARIABLES ===
}
