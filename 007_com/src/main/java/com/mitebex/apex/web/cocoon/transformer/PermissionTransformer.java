/*
 * Filters a SAX stream against the current user's permissions. An element with a permission
 * attribute is passed on, minus that attribute, only if the user holds a Permission whose name
 * equals the attribute value; otherwise the element and all its content are dropped. setup reads
 * the permissions from the session attribute "currentPermissions". The start and end handlers
 * share skipElement and a depth stack to find where a dropped subtree ends, and the other content
 * and lexical events are suppressed while skipping. recycle clears this state between uses.
 */
package com.mitebex.apex.web.cocoon.transformer;

import com.mitebex.apex.access.Permission;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.transformation.AbstractTransformer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PermissionTransformer extends AbstractTransformer {
	
	private Session session;
	private Collection<Permission> userPermissions;
	boolean skipElement;
	
	/**
	 * Holds one entry per element opened inside a dropped subtree; only its size matters, not the
	 * names pushed.
	 */
	private Stack<String> stack = null;
	
	/* (non-Javadoc)
	 * @see org.apache.cocoon.sitemap.SitemapModelComponent#setup(org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	@Override
	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
			throws ProcessingException, SAXException, IOException {
		stack = new Stack<String>();
		skipElement = false;
		
		Request request = ObjectModelHelper.getRequest(objectModel);
		
		if(request != null) {
			// getSession(false) never creates a session. With no session, no request or no
			// attribute, userPermissions stays null (recycle clears it), and every element with a
			// permission attribute is dropped.
			session = request.getSession(false);
			
			if(session != null)
				userPermissions = (Collection<Permission>)session.getAttribute("currentPermissions");
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */ 
	@Override
	public void startElement(String uri, String localName, String raw, Attributes attributes)
			throws SAXException {
		
		if (skipElement) {
			stack.push (localName);
		} else {
			// getIndex(String) matches by qualified name, so only an attribute written exactly as
			// "permission", without a prefix, is checked.
			int permIndex = attributes.getIndex("permission");

			if (permIndex < 0) {
				super.contentHandler.startElement(uri, localName, raw, attributes);
			} else {
				if (checkForPermissions(attributes.getValue(permIndex))) {	//if it has what they require
					super.contentHandler.startElement(uri, localName, raw, stripPermissionAttr(attributes, permIndex));
				} else {
					// The denied element's own start event is not forwarded and nothing is pushed
					// for it; its end event is recognised by an empty stack.
					skipElement = true;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLPipe#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String raw)
			throws SAXException {
		if (!skipElement) {
			super.contentHandler.endElement(uri, localName, raw);
		} else {
			// Trace for <a permission="x"><b/>text</a> with x not held: a sets skipping, b pushes
			// then pops, the text is dropped, and the end of a finds the stack empty, stops
			// skipping and is itself not forwarded.
			if (stack.isEmpty()) {
				skipElement = false;
			} else {
				stack.pop();
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLPipe#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] c, int start, int len) throws SAXException {
		// Text, processing instructions, entities, CDATA markers and comments inside a dropped
		// subtree are all suppressed with this same check.
		if (!skipElement) {
			super.contentHandler.characters(c, start, len);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLPipe#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		if (!skipElement) {
			super.contentHandler.processingInstruction(target, data);
		}
	}

	@Override
	public void startEntity(String name) throws SAXException {
		if (!skipElement) {
			super.lexicalHandler.startEntity(name);
		}
	}

	@Override
	public void endEntity(String name) throws SAXException {
		if (!skipElement) {
			super.lexicalHandler.endEntity(name);
		}
	}

	@Override
	public void startCDATA() throws SAXException {
		if (!skipElement) {
			super.lexicalHandler.startCDATA();
		}
	}

	@Override
	public void endCDATA() throws SAXException {
		if (!skipElement) {
			super.lexicalHandler.endCDATA();
		}
	}

	@Override
	public void comment(char[] ch, int start, int len) throws SAXException {
		if (!skipElement) {
			super.lexicalHandler.comment(ch, start, len);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLPipe#recycle()
	 */
	@Override
	public void recycle() {
		super.recycle();
		// Clearing permissions and stack keeps a pooled instance from carrying one user's
		// permissions into the next pipeline; setup recreates the stack.
		session = null;
		userPermissions = null;
		skipElement = false;
		stack = null;
	}

	
	/*
	 * ----------------------------------------
	 * 
	 * Low level methods to make this work
	 * 
	 * ----------------------------------------
	 */
	
	
	private Attributes stripPermissionAttr (Attributes attributes, int permIndex) {
		AttributesImpl stripped = new AttributesImpl ();
		
		// Copies every attribute except the one at permIndex, keeping URI, local name, qualified
		// name and type, so the output no longer carries the permission marker.
		for (int i = 0; i < attributes.getLength(); i++) {
			if (i != permIndex) {
				stripped.addAttribute(attributes.getURI(i), 
						attributes.getLocalName(i), 
						attributes.getQName(i), 
						attributes.getType(i), 
						attributes.getValue(i));
			}
		}
		
		return stripped;
	}

	private boolean checkForPermissions (String permAttr) {
		if (userPermissions != null) {
			for (Permission permission : userPermissions) {
				// Exact, case-sensitive match of a single name; the attribute value is not split,
				// so "a,b" only matches a permission named "a,b".
				if (permission.getName().equals( permAttr )) {
					return true;
				}
			}
		}
		return false;
	}

}
