// Stand-in for the MIMEEntity interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a MIME part of a document.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface MIMEEntity
{
	MIMEEntity createChildEntity() throws NotesException;

	MIMEHeader createHeader(String headerName) throws NotesException;

	/** all headers as text */
	String getHeaders() throws NotesException;

	void setContentFromText(Stream stream, String contentType, int encoding) throws NotesException;

	void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException;

	void encodeContent(int encoding) throws NotesException;
}
