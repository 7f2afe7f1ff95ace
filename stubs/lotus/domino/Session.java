// Stand-in for the Session interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a connection to a Domino server.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface Session
{
	Database getDatabase(String server, String dbFile) throws NotesException;

	Stream createStream() throws NotesException;

	String getUserName() throws NotesException;

	/** whether MIME items are converted to Notes rich text when read */
	void setConvertMIME(boolean convert) throws NotesException;

	/** frees the server-side object */
	void recycle() throws NotesException;
}
