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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.mail.MessagingException;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * Transport connecting to a Notes server and reading its mail.
 *
 */
final class NotesQueryTransport extends AbstractEngineTransport {


   /** Timeout value in milliseconds for a valid connection. If a connection
    * isn't established within this time, consider it a failure. */
   private static final int CONNECTION_TIMEOUT = 120000;

   /** Name of the Lotus Domino folder to check for messages. */
   private static final String DEFAULT_FOLDER = decrypt(toXorChars(""));

   /** Property used for setting SSL on the Notes session. */
   private static final String SSL_ENABLE_STRING = decrypt(toXorChars(""));

   /** The name of the Notes item containing the body of the incoming mail message. */
   private static final String BODY_ITEM_NAME = decrypt(toXorChars(""));

   /** The name of the Notes item containing the subject line of the incoming mail message. */
   private static final String SUBJECT_ITEM_NAME = decrypt(toXorChars(""));

   /**
    * The name of the Notes item containing the sender address of the incoming
    * mail message.
    */
   private static final String SENDER_ITEM_NAME = decrypt(toXorChars(""));

   /** The alternative name of the Notes item containing the sender address of
    * the incoming mail message.  Used if getting the address from
    * SENDER_ITEM_NAME gives an empty value. */
   private static final String SENDER_ITEM_NAME_ALT = decrypt(toXorChars(""));

   /** Notes folder name to check for messages in. */
   private String folderName = DEFAULT_FOLDER;

   /** Settings for the Notes server instance to connect to and check the mail
    * of. */
   private NotesEngineSettingElement serverSettings;

   /** Session object. */
   private Session dominoSession;

   /** The notes database object to read messages from the folder on. */
   private Database dominoDb;

   /** Timer used to terminate long running connection if the timeout is
    * exceeded. */
   private static Timer connectionTimer = new Timer(decrypt(toXorChars("")));

   /** The timer task to end the connection if it times out. */
   private ConnectionTimeoutTask connectionTimerTask;


   @Override
   @SuppressExceptionLogging
   public void connect()
   throws TransportRecoverableException
   {
      final NotesEngineSettingElement settings = getServerSettings();
      final String userId = settings.getAccount();
      final String password = settings.getPassword();
      final String server = settings.getServerAddress();
      final String database = settings.getMailBox();

      Database dominoDb = null;

      // set up the task that times out the connection
      setConnectionTimerTask(new ConnectionTimeoutTask(this));
      // schedule this to run in CONNECTION_TIMEOUT ms from now
      connectionTimer.schedule(getConnectionTimerTask(), CONNECTION_TIMEOUT);

      try {
         // create the Notes session obj to a remote Domino server
         if (settings.isUsingSSL()) {
            // use SSL when creating the session
            setDominoSession(NotesFactory.createSession(server,
                  new String[] { SSL_ENABLE_STRING }, userId, password));
         } else {
            // standard login without SSL
            setDominoSession(NotesFactory.createSession(server, userId, password));
         }

         // get Notes database object to read messages from
         dominoDb = getDominoSession().getDatabase(server, database);
         logInfo(LogMessages.NOTES_CONNECTION_SUCCESS, getDominoSession().getUserName());
      } catch (NotesException e) {
         if (e.id == 4456 || e.id == 4457) {
            // these errors are treated as worth another attempt later
            logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
            throw new TransportRecoverableException(e);
         }
         logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
         throw new TransportUnrecoverableException(e);
      } catch (Exception e) {
         logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
         throw new TransportUnrecoverableException(e);
      } finally {
         // disable the timer task
         getConnectionTimerTask().cancel();
         connectionTimer.purge();
      }

      // error out if the call to connect database fails - the caller will close
      // this connection
      if (dominoDb == null) {
         throw new TransportUnrecoverableException(
               logString(LogMessages.NOTES_NULL_DB, server, database));
      }
      setDominoDb(dominoDb);
   }


   @Override
   public synchronized void disconnect()
   {
      try {
         if (getDominoDb() != null) {
            getDominoDb().recycle();
         }
      } catch (NotesException ex) {
         logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ex);
      }

      try {
         if(getDominoSession() != null) {
            getDominoSession().recycle();
         }
      } catch (NotesException ex) {
         logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ex);
      }
   }


   public void read(Vector<EmailMessageData> messages)
   throws MessagingException, IOException
   {
      List<lotus.domino.Document> deleteDocuments =
            new ArrayList<lotus.domino.Document>();
      View folderView = null;
      ViewEntryCollection messageDocumentItems = null;
      try {
         // get the view of mail records
         folderView = getDominoDb().getView(getFolderName());
         messageDocumentItems = folderView.getAllEntries();
         // loop over the views items
         ViewEntry item = messageDocumentItems.getFirstEntry();
         while (item != null) {
            lotus.domino.Document doc = item.getDocument();
            // retrieve the data we need
            String subject = doc.getItemValueString(SUBJECT_ITEM_NAME);
            String body = doc.getItemValueString(BODY_ITEM_NAME);
            String from = doc.getItemValueString(SENDER_ITEM_NAME);
            if (StringUtility.isEmptyString(from)) {
               from = doc.getItemValueString(SENDER_ITEM_NAME_ALT);
            }
            if (from == null) {
               from = "";
            }

            // save the email details
            EmailMessageData emailData = new EmailMessageData();
            emailData.setMessage(body);
            emailData.setSender(from);
            emailData.setSubject(subject);
            logDebug(LogMessages.NOTES_SENDER, from);
            logDebug(LogMessages.NOTES_SUBJECT, subject);
            logDebug(LogMessages.NOTES_BODY, body);
            messages.add(emailData);
            // add this document to the remove list
            deleteDocuments.add(doc);

            // move to next message
            item = messageDocumentItems.getNextEntry();
         }
         // delete all the documents we found
         for (lotus.domino.Document doc : deleteDocuments) {
            doc.removePermanently(true);
         }

      } catch (Exception ex) {
         throw new TransportUnrecoverableException(ex);
      } finally {
         try {
            messageDocumentItems.recycle(); // clean up the ViewEntryCollection
            folderView.recycle(); // also clean up the View
         } catch (Exception ex) {
            // ignore the failed clean up so the messages already read are kept
         }
      }
   }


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


   private ConnectionTimeoutTask getConnectionTimerTask()
   {
      return connectionTimerTask;
   }


   private void setConnectionTimerTask(ConnectionTimeoutTask connectionTimerTask)
   {
      this.connectionTimerTask = connectionTimerTask;
   }


   /**
    * A timer task to check if the connection has timed out (i.e. scheduled to
    * run CONNECTION_TIMEOUT milliseconds after the connect starts).
    * It disconnects the transport, recycling the Notes database and session.
    */
   private class ConnectionTimeoutTask extends TimerTask
   {
      
      /** The connection instance being watched. */
      private NotesQueryTransport connection;
      
      
      /**
       * Creates a new connection timeout timer task instance.
       * 
       * @param connection The connection instance to watch.
       */
      ConnectionTimeoutTask(NotesQueryTransport connection)
      {
         this.connection = connection;
      }
      
      
      @Override
      public void run()
      {
         // check if the connection still exists and disconnect it
         try {
            connection.logDebug(LogMessages.NOTES_CONNECTION_TIMEOUT, connection.getServerSettings().getMailBox(),
                  connection.getServerSettings().getServerAddress());
            // this call releases the connection so another connect can be attempted
            connection.disconnect();
         } catch (Exception ex) {
            connection.logError(LogMessages.SERIAL_PORT_CONNECT_FAILED, connection.getServerSettings().getAccount(),
                  connection.getServerSettings().getServerAddress());
         }
      }
   }


   void shutdown () {
      try {
         Thread.sleep(3000);
      } catch (Exception ex) {
         // interrupted; nothing to do
      }
   }

   private static char[] toXorChars (String string) {
       char chars[] = string.toCharArray();
       if (chars.length < 2) {
           chars[0] ^= '$';
       }
       return chars;
   }

   private static String decrypt (char chars[]) {
       int length = chars.length;
       for (int i = 0; i < length; i++) {
           int k = 0;
           switch (i % 5) {
               case 0: k = 'S'; break;
               case 1: k = 30; break;
               case 2: k = 'd'; break;
               case 3: k = 'q'; break;
               case 4: k = '$'; break;
           }
           chars[i] ^= k;
       }
       return new String(chars).intern();
   }
}
