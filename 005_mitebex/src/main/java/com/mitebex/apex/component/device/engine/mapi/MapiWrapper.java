/*
 * Native face of a MAPI library, with native methods that connect, send a message, fetch messages
 * and disconnect. Each of these returns a NativeReturnedData holding a success flag, result values
 * and error text. loadLibrary loads the library at most once, guarded by a static lock and flag.
 * connect stores the session handle, and sendMessage, query and disconnect do nothing unless that
 * handle is nonzero. Native failures become TransportRecoverableException in connect and
 * sendMessage, and TransportUnrecoverableException in query.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.misc.NativeReturnedData;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

final class MapiWrapper extends TelviRoObject
{
	/**
	 * Session handle from the native connect; zero means no session, which is what isSessionValid
	 * tests.
	 */
	private long mapiSession;

	/**
	 * Library name for System.loadLibrary, built at class load by decodeChars and then
	 * decodeString.
	 */
	private static final String LIBRARY_PATH = decodeString(decodeChars(""));

	/**
	 * Extra argument placed before the native error text in the query-failure log message.
	 */
	private static final String QUERY_ERROR_PARAM = decodeString(decodeChars(""));

	/**
	 * Read and written only by loadLibrary while it holds the lock.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Length of the array given to nativeQuery, so one query returns at most eight messages.
	 */
	private static final int MAX_MSG_IN_ONE_SESSION = 8;

	/**
	 * lock
	 */
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * connect passes the user name and the password in these two positions.
	 */
	private native NativeReturnedData nativeDoConnection(String connection, String host);

	private native NativeReturnedData nativeDoDisconnect(long session);

	private native NativeReturnedData nativeDoSendMessage(long session, String sender, String[] recipients,
			String[] cc, String[] bcc, String[] attachments, String priority, String subject, String msgHtml,
			String msgTest);

	/**
	 * The native side fills messageArray in place and reports a count through the int result.
	 */
	private native NativeReturnedData nativeQuery(long session, EmailMessageData[] messageArray);

	/**
	 * Loads the MAPI library once.
	 */
	static public void loadLibrary()
	{
		getLock().lock();
		try
		{
			if (!isLibraryLoaded())
			{
				// An UnsatisfiedLinkError is an Error, not an Exception, so it escapes the catch
				// below unwrapped, and the flag stays false.
				System.loadLibrary(LIBRARY_PATH);
				// Set only after a load succeeds, so a later call tries again after a failed load.
				setLibraryLoaded(true);
			}
		}
		catch (Exception e)
		{
			throw new TelviRoRuntimeException(e);
		}
		finally
		{
			getLock().unlock();
		}
	}

	/**
	 * Connecting the User to MAPI account. This must be done before any transactions can be performed
	 * 
	 * @param username
	 * @param password
	 * @throws TransportRecoverableException
	 */
	public void connect(String username, String password)
	{
		// A null password becomes an empty string; the user name is passed as given.
		if (password == null)
		{
			password = "";
		}
		NativeReturnedData nrdata = nativeDoConnection(username, password);
		if (nrdata.isSuccess())
		{
			// On success, the long result is kept as the session handle.
			setMapiSession(nrdata.getUserLongData());
			return;
		}
		// On failure, the stored handle is left unchanged.
		throw new TransportRecoverableException(logString(LogMessages.MAPI_CONNECTION_FALIED, new Object[] { nrdata
				.getNativeErrorDescription() }));
	}

	/**
	 * Disconnect the MAPI server gracefully...
	 */
	public boolean disconnect()
	{
		boolean rval = false;
		if (isSessionValid())
		{
			// Returns false when there is no session or when the native disconnect reports
			// failure.
			rval = nativeDoDisconnect(getMapiSession()).isSuccess();
		}
		return rval;
	}

	/**
	 * 
	 * @param message
	 * @throws TransportRecoverableException
	 */
	public void sendMessage(EmailMessageData message)
	{
		// Without a session the method returns quietly and sends nothing.
		if (isSessionValid())
		{
			List<String> listTo = message.getRecipients();
			List<String> listCc = message.getCcs();
			List<String> listBcc = message.getBccs();
			List<String> listAttachments = message.getAttachments();
			// Arrays are sized exactly so that toArray fills and returns these same arrays.
			String[] to = new String[listTo.size()];
			String[] cc = new String[listCc.size()];
			String[] bcc = new String[listBcc.size()];
			String[] attachment = new String[listAttachments.size()];
			String html = message.getEmailHtmlMessage();
			// Null bodies become empty strings, while sender, priority and subject are passed as
			// they are.
			if (html == null)
			{
				html = "";
			}
			String msg = message.getMessage();
			if (msg == null)
			{
				msg = "";
			}
			NativeReturnedData nrdata = nativeDoSendMessage(getMapiSession(), message.getSender(), listTo
					.toArray(to), listCc.toArray(cc), listBcc.toArray(bcc), listAttachments.toArray(attachment),
					message.getPriority(), message.getSubject(), html, msg);
			if (!nrdata.isSuccess())
			{
				throw new TransportRecoverableException(logString(LogMessages.MAPI_FAILED_EXE, new Object[] { nrdata
						.getNativeErrorDescription() }));
			}

		}
	}

	/**
	 * 
	 * @param messages
	 * @throws TransportUnrecoverableException
	 */
	public void query(Vector<EmailMessageData> messages)
	{
		if (isSessionValid())
		{
			// A new array of eight null slots on every call.
			EmailMessageData[] emails = new EmailMessageData[MAX_MSG_IN_ONE_SESSION];

			NativeReturnedData nrdata = nativeQuery(getMapiSession(), emails);

			if (nrdata.isSuccess())
			{
				int cnt = nrdata.getUserIntData();
				// The count only decides whether to scan; the null check picks the entries, so if
				// three slots are filled, the other five are skipped and order is kept.
				if (cnt > 0)
				{
					for (EmailMessageData e : emails)
					{
						if (e != null)
						{
							messages.addElement(e);
						}
					}
				}
			}
			else
			{
				throw new TransportUnrecoverableException(logString(LogMessages.MAPI_QUERY_FALIED, new Object[] {
						QUERY_ERROR_PARAM, nrdata.getNativeErrorDescription() }));
			}
		}
	}

	/**
	 * Getter
	 * 
	 * @return libraryLoaded
	 */
	static private boolean isLibraryLoaded()
	{
		return libraryLoaded;
	}

	/**
	 * Setter
	 * 
	 * @param libraryLoaded
	 *            the libraryLoaded to set
	 */
	static private void setLibraryLoaded(boolean libraryLoaded)
	{
		MapiWrapper.libraryLoaded = libraryLoaded;
	}

	/**
	 * Getter
	 * 
	 * @return mapiSession
	 */
	private long getMapiSession()
	{
		return mapiSession;
	}

	/**
	 * Setter
	 * 
	 * @param mapiSession
	 *            the mapiSession to set
	 */
	private void setMapiSession(long mapiSession)
	{
		this.mapiSession = mapiSession;
	}

	/**
	 * Whether a MAPI session is open.
	 */
	private boolean isSessionValid()
	{
		boolean rval = false;
		if (getMapiSession() != 0)
		{
			rval = true;
		}
		return rval;
	}

	/**
	 * Getter
	 * 
	 * @return lock
	 */
	static private ReentrantLock getLock()
	{
		return lock;
	}

	/**
	 * First step of decoding a stored string constant.
	 */
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		// Only a one-character string is changed here, XORed with 0x4a; empty and longer strings
		// pass through unchanged.
		if (chars.length == 1)
		{
			chars[0] ^= 0x4a;
		}
		return chars;
	}

	/**
	 * Second step of decoding a stored string constant.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles with the position, so index 6 gives 6 % 5 = 1 and key 104.
			switch (i % 5)
			{
				case 0:
					key = 34;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
