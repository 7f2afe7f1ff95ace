// Stand-in for the Database interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a Notes database (e.g. a mail file).
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface Database
{
	Document createDocument() throws NotesException;

	View getView(String name) throws NotesException;

	void recycle() throws NotesException;
}
