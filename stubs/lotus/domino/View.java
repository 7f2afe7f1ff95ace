// Stand-in for the View interface of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar),
// which no registry serves: a view (or folder) of a Notes database.
// Only the members the project calls are declared. No implementation exists here, because
// NotesFactory cannot open a session without a Domino server.
package lotus.domino;

public interface View
{
	ViewEntryCollection getAllEntries() throws NotesException;

	void recycle() throws NotesException;
}
