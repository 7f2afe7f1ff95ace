// Stand-in for NotesException of the Lotus Domino Java API (lotus.domino, Notes.jar/NCSO.jar), which
// no registry serves: the checked exception of every Domino call, with the Notes error number.
package lotus.domino;

public class NotesException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** the Notes error number */
	public int id;

	public NotesException(int id, String text)
	{
		super(text);
		this.id = id;
	}
}
