// Stand-in for the Document interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a Notes document (e.g. a mail message).
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface Document
{
	String getItemValueString(String itemName) throws NotesException;

	/** sets the item, creating it if needed; returns the item (not used by the project) */
	Object replaceItemValue(String itemName, Object value) throws NotesException;

	/** makes the document's body a MIME entity and returns its root */
	MIMEEntity createMIMEEntity() throws NotesException;

	/** mails the document to its recipients */
	void send(boolean attachForm) throws NotesException;

	boolean removePermanently(boolean force) throws NotesException;
}
