// Stand-in for the MIMEHeader interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: one header of a MIME part.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface MIMEHeader
{
	boolean setHeaderVal(String value) throws NotesException;
}
