// Stand-in for NotesFactory of the Lotus Domino Java API (lotus.domino), which no registry serves.
// It opens sessions on a Domino server over CORBA/IIOP; no Domino server or Notes client library
// is reachable from here, so every session request fails with NotesException as for an
// unreachable server.
package lotus.domino;

public class NotesFactory
{
	/**
	 * the Notes error number reported when no connection to the server can be made (one of the
	 * two numbers the project's transports treat as a connection failure worth retrying)
	 */
	private static final int NOTES_ERR_CANNOT_CONNECT = 4456;

	private NotesFactory()
	{
	}

	/**
	 * Never connects: user and password go unread, unlike the Domino NotesFactory, which signs in
	 * with them.
	 */
	public static Session createSession(String host, String user, String password) throws NotesException
	{
		throw unreachable(host);
	}

	public static Session createSession(String host, String[] args, String user, String password) throws NotesException
	{
		throw unreachable(host);
	}

	private static NotesException unreachable(String host)
	{
		return new NotesException(NOTES_ERR_CANNOT_CONNECT, "Could not open Notes session: server " + host + " is not reachable");
	}
}
