package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableList;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.util.FilePersister;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The model to use for a list of connections.  It can save, retrieve,
 * create and edit connections that the user has worked with.
 */
public class ConnectionModel {

	/**
	 * The name of the bundle instance that holds localized information.
	 */
	private final static String bundleName = unscrambleToString(
			unscramble(""));

	/**
	 * The instance of the class that contains localized properties.
	 */
	private final static Resources resources =
		new Resources(new String[] { bundleName });

	private static String KEY_ROOTNAME = unscrambleToString(unscramble(""));

	private static String KEY_ROOTVERSION = unscrambleToString(unscramble(""));

	/**
	 * All connections are stored in a list here.  Elements cannot be
	 * duplicated in the list.
	 */
	SelectableList<ConnectionInfo> connections;

	/**
	 * The object that is used for persisting the model to an XML file.
	 */
	private ConnectionModelPersister persister;

	/**
	 * The default constructor.
	 */
	public ConnectionModel() {
		connections = new SelectableList<ConnectionInfo>(true);
		persister = new ConnectionModelPersister(this);
	}

	/**
	 * Constructor that builds this instance up from an XML file.
	 * 
	 * @param inFile the data to use to create the object from.  This must not
	 * be null.
	 * @throws IOException if there is a problem reading from the file, an
	 * invalid XML document, or the file represents a document for another
	 * object.
	 */
	public ConnectionModel(File inFile) throws IOException {
		//passed in inFile can't be null
		Validator.filePath(inFile);
		
		connections =
			new SelectableList<ConnectionInfo>(true);
		persister = new ConnectionModelPersister(this);
		FilePersister.load(persister, inFile);
	}

	/**
	 * Save this model to a file.  The specified file is overwritten.
	 * 
	 * @param outFile the file to create.  This cannot be null or empty, but it
	 * might be a relative path or name.
	 * @param characterEncoding the encoding for individual bytes in the stream.
	 * For example, if UTF-8 is desired then just hand in "UTF-8".
	 * @throws IOException if there is a problem creating or wring to the file.
	 */
	public void save(File outFile, String characterEncoding) throws IOException {
		FilePersister.save(persister, outFile, characterEncoding,
				resources.getString(KEY_ROOTNAME),
				resources.getString(KEY_ROOTVERSION));
	}

	/**
	 * Attempt to add a listener to the list.  If the listener has already been
	 * added then this method silently discards the new registration.
	 * 
	 * @param listener the object that is to be registered.
	 */
	public void addSelectableListListener(
			SelectableListListener<ConnectionInfo> listener) {
		connections.addSelectableListListener(listener);
	}

	/**
	 * Remove a listener from the list.  It must be currently registered.
	 * 
	 * @param listener the object that is to be removed from the listener set.
	 */
	public void removeSelectableListListener(
			SelectableListListener<ConnectionInfo> listener) {
		connections.removeSelectableListListener(listener);
	}

	/**
	 * Get the number of items in the list.
	 * 
	 * @return the number of items in the list.
	 */
	public int getNumConnections() {
		return connections.getNumItems();
	}

	/**
	 * Retrieve an enumeration of all the objects in the list.  There are no
	 * duplicates.
	 * 
	 * @return a enumeration of the list items.
	 */
	public Enumeration<ConnectionInfo> getConnections() {
		return connections.getItems();
	}

	/**
	 * Check to see if there is something that is selected.
	 * 
	 * @return true if a connection is currently selected, or false if
	 * something is not selected.
	 */
	public boolean hasSelection() {
		return connections.hasSelection();
	}

	/**
	 * Get the currently selected connection.  There must be a current
	 * selection.
	 * 
	 * @return the current selection.  This is not a copy of the item.
	 */
	public ConnectionInfo getSelection() {
		return connections.getSelection();
	}

	/**
	 * Select an item in the list.  The caller must hand in a valid reference.
	 * All listeners are informed of this selection.
	 * 
	 * @param item the object hand in; it must already be an element of the
	 * list.
	 */
	public void select(ConnectionInfo item) {
		connections.select(item);
	}

	/**
	 * Add an item to the model.  The caller must ensure that the jdbcname is
	 * unique.
	 * @param jdbcname the common name for the connection.  This must be unique
	 * and non-empty.
	 * @param driver the name of the class that is the JDBC driver. This must
	 * be a non-empty string.
	 * @param url the URL of the JDBC connection. This must be a non-empty
	 * string.
	 * @param user the user that can connect. This must be a non-empty
	 * string.
	 * @param password the password that the user must use to connect. This must
	 * not be an empty string.
	 * @return the object that is created to represent this connection.
	 */
	public JDBCConnectionInfo createJDBCConnection(String jdbcname, String driver, String url, String user, String password) {
		JDBCConnectionInfo info = new JDBCConnectionInfo(jdbcname, driver, url, user, password);
		connections.add(info);
		return info;
	}

	/**
	 * Update an item in the model.  The caller must ensure that the jdbcname
	 * is unique.
	 * 
	 * @param info the object to modify.  This must already be within the model.
	 * @param jdbcname the common name for the connection.  This must be unique
	 * and non-empty.
	 * @param user the user that can connect to the DB.  This must not be empty
	 * but it can be null.
	 * @param password the password that the user must use to connect.  This
	 * must not be empty but it can be null.
	 * @param url the URL of the JDBC connection.  This cannot be empty.
	 * @param driver the name of the class that handles the JDBC driver.  This
	 * cannot be empty.
	 */
	public void updateJDBCConnection(JDBCConnectionInfo info, String jdbcname, String driver, String url, String user, String password) {
		Validator.nonnull(info);
		info.setName(jdbcname);
		info.setDriver(driver);
		info.setURL(url);
		info.setUser(user);
		info.setPassword(password);
		connections.changed(info);
	}

	/**
	 * Remove a connection from the list.  If it is the current selection then
	 * a neighbouring connection is selected, if any remain.  Listeners are
	 * notified of the deletion.  The specified item must already be in the
	 * list.
	 * 
	 * @param item the description that is to be removed from the list.
	 */
	public void remove(ConnectionInfo item) {
		connections.remove(item);
	}

	/**
	 * First step of recovering a masked string.  A single-character string
	 * carries an extra mask on its only character.
	 * 
	 * @param encoded the masked text.
	 * @return the characters of the text.
	 */
	private static char[] unscramble(String encoded) {
		char[] methKey = encoded.toCharArray();
		if(methKey.length == 1) {
			methKey[0] = (char)(methKey[0] ^ 0x5e);
		}
		return methKey;
	}

	/**
	 * Second step of recovering a masked string.
	 * 
	 * @param encoded the characters produced by {@link #unscramble(String)}.
	 * @return the interned plain text.
	 */
	private static String unscrambleToString(char[] encoded) {
		char[] mask = { 100, 90, 105, 109, 94 };
		for(int i=0; i<encoded.length; i++) {
			encoded[i] = (char)(encoded[i] ^ mask[i % mask.length]);
		}
		return new String(encoded).intern();
	}

}
