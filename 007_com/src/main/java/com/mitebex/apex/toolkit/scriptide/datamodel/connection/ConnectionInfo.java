package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLProperties;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * A superclass for all connection information that is saved to a file.
 */
public abstract class ConnectionInfo implements XMLable {

	public static int counter = 0;
	
	/**
	 * Keep information specific to this instance.
	 */
	private XMLProperties properties;

	/**
	 * Retrieve the name for a particular description.
	 * 
	 * @return the name of the description.
	 */
	public String getName() {
		return getProperty(Localization.getXMLTag(keys[0]));
	}

	public abstract Connection getConnection() throws SQLException;

	/**
	 * Retrieve an XML snippet that corresponds to the data in this object.
	 * The snippet does not have to be valid outside the document.
	 * 
	 * @return the portion of the XML document that represents this object.
	 */
	@Override
	public String toXML() {
		return properties.toXML();
	}

	/**
	 * Send this object out to the stream.  It should represent a single
	 * description and nothing from any other description.
	 * 
	 * @param writer the stream that the description is being sent to.  This
	 * must not be null.
	 * @throws IOException if there is a problem writing to the stream, such as
	 * a permission violation.
	 */
	@Override
	public void toXML(Writer writer) throws IOException {
		properties.toXML(writer);
	}

	/**
	 * Modify the name for the connection.
	 * 
	 * @param name the name to use.
	 */
	void setName(String name) {
		properties.setProperty(Localization.getXMLTag(keys[0]), name);
	}

	/**
	 * The constructor for the object.
	 * 
	 * @param name the name of the connection.
	 */
	protected ConnectionInfo(String name) {
		//initialize instance state
		properties = new XMLProperties(true);
		//store the name
		setName(name);
	}

	/**
	 * Constructor to use when initializing this object from an XML document.
	 * It looks at specific properties, so it may throw exceptions.
	 * 
	 * @param elem the portion of the XML document that corresponds only to
	 * this object.
	 */
	protected ConnectionInfo(Element elem) {
		properties = new XMLProperties(elem, true);
	}

	protected String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Store a property value.  The name cannot be changed through this method.
	 * 
	 * @param key the property key.
	 * @param value the value to store.  This must not be empty.
	 */
	protected void setProperty(String key, String value) {
		if(key != null) {
			if(key.equals(Localization.getXMLTag(keys[0]))) {
				throw StandardExceptions.newInstance(IllegalArgumentException.class, keys[1]);
			}
		}
		Validator.nonempty(value);
		properties.setProperty(key, value);
	}

	private final static String[] keys;

	static {
		keys = new String[2];
		keys[0] = decode("");
		keys[1] = decode("");
	}

	/**
	 * Recover a string that is stored in masked form.
	 * 
	 * @param masked the masked text.
	 * @return the interned plain text.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		char[] mask = { 63, 22, 76, 9, 64 };
		for(int indx=0; indx<chars.length; indx++) {
			chars[indx] = (char)(chars[indx] ^ mask[indx % mask.length]);
		}
		return new String(chars).intern();
	}
}
