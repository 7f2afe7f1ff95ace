// Stand-in for the Stream interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a byte or text stream used to fill MIME parts.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface Stream
{
	int write(byte[] buffer) throws NotesException;

	int writeText(String text) throws NotesException;

	void truncate() throws NotesException;
}
