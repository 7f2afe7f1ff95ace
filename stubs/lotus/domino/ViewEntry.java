// Stand-in for the ViewEntry interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: one row of a view.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface ViewEntry
{
	Document getDocument() throws NotesException;
}
