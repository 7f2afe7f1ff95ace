// Stand-in for the ViewEntryCollection interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: the rows of a view.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface ViewEntryCollection
{
	ViewEntry getFirstEntry() throws NotesException;

	ViewEntry getNextEntry() throws NotesException;

	void recycle() throws NotesException;
}
