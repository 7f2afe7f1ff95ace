/*
 * Reads mail out of a Lotus Notes database view and turns each document into an EmailMessageData.
 * The server settings must be set before connect, which opens a Domino session and database while
 * a task on a timer shared by all instances stands ready to disconnect if the attempt runs past
 * two minutes. The finally block cancels that task either way. read then uses the stored database,
 * copies every entry of the current folder view into the caller's vector, and only afterwards
 * deletes those documents. Item and folder names are stored masked and unmasked once when the
 * class loads.
 */
package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.NotesEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.mail.MessagingException;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * A transport class that reads mail from a Lotus Notes database.
 * <p>
 * The CONNECTION_TIMEOUT is the length of time (in milliseconds) that a
 * connection attempt may take before the session is disconnected.
 */
final class NotesQueryTransport extends AbstractEngineTransport
{
    // constants
    // -----------------------------------------------------------------------

    private static final int CONNECTION_TIMEOUT = 120000;

    /**
     * Each name goes through toChars and then unmask during static initialisation, so the readable
     * value exists only at run time.
     */
    private static final String DEFAULT_FOLDER = unmask(toChars(""));
    private static final String SSL_ENABLE_STRING = unmask(toChars(""));
    private static final String BODY_ITEM_NAME = unmask(toChars(""));
    private static final String SUBJECT_ITEM_NAME = unmask(toChars(""));
    private static final String SENDER_ITEM_NAME = unmask(toChars(""));
    private static final String SENDER_ITEM_NAME_ALT = unmask(toChars(""));

    // members
    // -----------------------------------------------------------------------

    private String folderName;
    private NotesEngineSettingElement serverSettings;
    private Session dominoSession;
    private Database dominoDb;
    /**
     * Static, so every transport schedules its timeout tasks on this one timer thread; its name is
     * unmasked the same way.
     */
    private static Timer connectionTimer = new Timer(unmask(toChars("")));
    private ConnectionTimeoutTask connectionTimerTask;

    // communication methods
    // -----------------------------------------------------------------------

    @Override
    @SuppressExceptionLogging
    public void connect() throws TransportRecoverableException
    {

        // A null settings object fails here, before any timeout task is scheduled.
        NotesEngineSettingElement serverSettings = getServerSettings();

        String account = serverSettings.getAccount();
        String password = serverSettings.getPassword();
        String fullServerName = serverSettings.getServerAddress();
        String mailFileName = serverSettings.getMailBox();

        Database dominoDatabase = null;
        String[] ssl = null;


        // The timeout is scheduled before the session is created, so a createSession call that
        // hangs is met by a disconnect after CONNECTION_TIMEOUT milliseconds.
        setConnectionTimerTask(new ConnectionTimeoutTask(this));
        connectionTimer.schedule(getConnectionTimerTask(), CONNECTION_TIMEOUT);
        try
        {
            if (serverSettings.isUsingSSL())
            {
                ssl = new String[]{SSL_ENABLE_STRING};
                setDominoSession(NotesFactory.createSession(fullServerName, ssl, account, password));

            }
            else
            {
                setDominoSession(NotesFactory.createSession(fullServerName, account, password));
            }


            dominoDatabase = getDominoSession().getDatabase(fullServerName, mailFileName);
            logInfo(LogMessages.NOTES_CONNECTION_SUCCESS, getDominoSession().getUserName());
        }
        catch (NotesException e)
        {
            // Notes error ids 4456 and 4457 are reported as recoverable; every other Notes error,
            // and any other exception, becomes unrecoverable.
            if (e.id == 4456 || e.id == 4457)
            {
                logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
                throw new TransportRecoverableException(e);
            }
            else
            {
                logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
                throw new TransportUnrecoverableException(e);
            }
        }
        catch (Exception e)
        {
            logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
            throw new TransportUnrecoverableException(e);
        }
        finally
        {
            // clear our expiration task!
            getConnectionTimerTask().cancel();
            // Cancelled tasks stay in the shared timer's queue until purged, so each connect
            // clears its own to keep the queue from growing.
            connectionTimer.purge();
        }

        // null check - normally shouldn't need this, but we should do this in
        // case we get a null without an exception (aka, "Murphy's Law")

        if (dominoDatabase == null)
        {
            throw new TransportUnrecoverableException(logString(LogMessages.NOTES_NULL_DB, fullServerName, mailFileName));

        }
        // The database is stored only after the null check, so a failed connect leaves the
        // previous value in place.
        setDominoDb(dominoDatabase);
    }

    /**
     * Synchronized because the timeout task calls this from the timer thread while a caller may
     * call it too.
     */
    @Override
    public synchronized void disconnect()
    {

        // Each recycle has its own try, so a failure on the database still lets the session be
        // recycled.
        try
        {
            if (getDominoDb() != null)
            {
                getDominoDb().recycle();
            }
        }
        catch (NotesException e)
        {
            logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
        }
        try
        {
            if (getDominoSession() != null)
            {
                getDominoSession().recycle();
            }
        }
        catch (NotesException e)
        {
            logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
        }


    }

    /**
     * Requires a successful connect; any failure, including a missing database, is rethrown as
     * TransportUnrecoverableException. Entries added to the vector before a failure stay there,
     * but no document is deleted in that case.
     */
    public void read(Vector<EmailMessageData> vector) throws MessagingException, IOException
    {
        // first save all of our entries since we will only delete them after
        // everything has successfully been pulled down

        List<Document> mails = new ArrayList<Document>();

        View folderView = null;
        ViewEntry entry;
        ViewEntryCollection allEntries = null;

        try
        {
            // pull down all of the mail entries

            folderView = getDominoDb().getView(getFolderName());

            allEntries = folderView.getAllEntries();
            entry = allEntries.getFirstEntry();
            while (entry != null)
            {
                Document mailDoc = entry.getDocument();
                String subjectItem = mailDoc.getItemValueString(SUBJECT_ITEM_NAME);
                String bodyItem = mailDoc.getItemValueString(BODY_ITEM_NAME);

                String senderItem = mailDoc.getItemValueString(SENDER_ITEM_NAME);

                // When the primary sender item is empty, the alternate sender item is read
                // instead.
                if (StringUtility.isEmptyString(senderItem))
                {
                    senderItem = mailDoc.getItemValueString(SENDER_ITEM_NAME_ALT);
                }

                // Only the sender is forced to non-null; subject and body are passed on exactly as
                // Notes returns them.
                senderItem = (senderItem != null) ? senderItem : "";

                EmailMessageData data = new EmailMessageData();
                data.setMessage(bodyItem);
                data.setSender(senderItem);
                data.setSubject(subjectItem);

                logDebug(LogMessages.NOTES_SENDER, senderItem);
                logDebug(LogMessages.NOTES_SUBJECT, subjectItem);
                logDebug(LogMessages.NOTES_BODY, bodyItem);

                vector.add(data);
                // The vector and the mails list grow together, so every document deleted below has
                // already been handed to the caller.
                mails.add(mailDoc);
                entry = allEntries.getNextEntry();
            }


            // once all of the entries have been pulled down, go through them
            // and delete them

            Iterator<Document> mailIter = mails.iterator();
            while (mailIter.hasNext())
            {
                Document mailDoc = mailIter.next();
                // Deletion starts only after the whole view has been read; the true argument
                // forces the removal.
                mailDoc.removePermanently(true);
            }

        }
        catch (Exception e)
        {
            throw new TransportUnrecoverableException(e);
        }
        finally
        {
            // Recycle failures are swallowed so they cannot replace the result or the exception
            // already thrown.
            try
            {
                allEntries.recycle();
                folderView.recycle();
            }
            catch (Exception e)
            {
                // suppressed!
            }
        }
    }

    // accessor methods
    // -----------------------------------------------------------------------

    private String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    public Database getDominoDb()
    {
        return dominoDb;
    }

    public void setDominoDb(Database dominoDb)
    {
        this.dominoDb = dominoDb;
    }

    public Session getDominoSession()
    {
        return dominoSession;
    }

    public void setDominoSession(Session dominoSession)
    {
        this.dominoSession = dominoSession;
    }

    public NotesEngineSettingElement getServerSettings()
    {
        return serverSettings;
    }

    public void setServerSettings(NotesEngineSettingElement serverSettings)
    {
        this.serverSettings = serverSettings;
    }


    /**
     * Runs on the shared timer thread when a connect attempt outlasts CONNECTION_TIMEOUT.
     */
    class ConnectionTimeoutTask extends TimerTask
    {
        private NotesQueryTransport transport;


        ConnectionTimeoutTask(NotesQueryTransport transport)
        {
            this.transport = transport;
        }

        public void run()
        {
            // Cancelling first keeps the task from being run again before disconnect.
            this.cancel();
            transport.disconnect();
            transport.logError(LogMessages.NOTES_CONNECTION_TIMEOUT);
        }
    }

    private ConnectionTimeoutTask getConnectionTimerTask()
    {
        return connectionTimerTask;
    }

    private void setConnectionTimerTask(ConnectionTimeoutTask connectionTimerTask)
    {
        this.connectionTimerTask = connectionTimerTask;
    }

    /**
     * Only blocks the calling thread for three seconds; an interruption is ignored.
     */
    void shutdown()
    {
        try
        {
            Thread.sleep(3000);
        }
        catch (Exception e)
        {
            // surpressed
        }
    }

    // string constant decoding
    // -----------------------------------------------------------------------

    // a single character is additionally masked with 0x7f
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
        {
            // Combined with the position 0 key in unmask, a one-character string ends up XORed
            // with 0x7f ^ 31, which is 0x60.
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    // removes the rotating five value mask from every character
    private static String unmask(char[] chars)
    {
        int i = 0;
        do
        {
            int key;
            // The key depends on the position modulo 5: position 7 gives 7 % 5 = 2 and key 11, and
            // position 10 starts the cycle again with 31.
            switch (i % 5)
            {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        // Interning lets equal names share one String instance.
        return new String(chars).intern();
    }

    // constructors
    // -----------------------------------------------------------------------

    // use the default folder until another one is set
    NotesQueryTransport()
    {
        // read uses this folder as the view name unless setFolderName is called first.
        folderName = DEFAULT_FOLDER;
    }
}
