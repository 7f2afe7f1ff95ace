/*
 * Runs a pool of worker threads that take queued client sockets, read virtual-device notifications
 * from each connection, acknowledge them, and either answer automatically, discard them, or hand
 * them to a per-type document window. Sockets arrive through addClientSocket into a shared
 * blocking queue, and start launches up to five threads that all run this same object's run loop.
 * The documents array and the autoReply and noGui flags are shared by all workers and guarded by
 * this object's monitor. setMainFrame must be called before any socket is processed, because every
 * path logs through the main frame.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceProtocol;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;
import com.mitebex.apex.toolkit.vdevice.email.VDeviceEmail;
import com.mitebex.apex.toolkit.vdevice.email.VDeviceEmailDocument;
import com.mitebex.apex.toolkit.vdevice.pager.VDevicePager;
import com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerDocument;
import com.mitebex.apex.toolkit.vdevice.textphone.VDeviceTextPhone;
import com.mitebex.apex.toolkit.vdevice.textphone.VDeviceTextPhoneDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VDeviceDispatcher extends TelviRoObject implements Runnable
{
   /**
    * Sizes the runner array; start fills only empty slots, so at most this many workers ever run.
    */
   private static int MAX_NUM_THREAD = 5;
   /**
    * Four slots exist but send2GUI uses only indices 0 to 2; cleanGUI and hideGUI still walk all
    * four.
    */
   private static int MAX_DOCUMENTS  = 4;
   private static int EMAIL_DOCUMENT = 0;
   private static int PAGER_DOCUMENT = 1;
   private static int GSM_DOCUMENT   = 2;
   /**
    * Read timeout set on every dequeued socket; a client silent for 10 seconds makes a read throw,
    * which run logs before closing the socket.
    */
   private static int CLIENT_SOCKET_TIMEOUT = 10*1000;  // 10 seconds

   // Log texts, stored encoded and decoded once when the class loads.
   private static final String[] MESSAGES = {
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" )
   };

   private int     listenPort;
   /**
    * Holds at most one document per device type, created lazily by send2GUI and cleared by
    * cleanGUI, hideGUI or remove.
    */
   private VDeviceDocument documents[] = new VDeviceDocument[MAX_DOCUMENTS];
   private VDeviceMain     mainFrame;
   private boolean         autoReply = false;
   private boolean         noGui = false;

   /**
    * Unbounded queue, so put in addClientSocket never waits for capacity; the worker threads drain
    * it.
    */
   private BlockingQueue<Socket> clientSockets = new LinkedBlockingQueue<Socket>();
   private Thread runner[] = new Thread[MAX_NUM_THREAD];

   public VDeviceDispatcher()
   {
   }

   /**
    * Each worker loops forever; when poll times out it returns null, nothing is processed and the
    * loop simply polls again.
    */
   public void run()
   {
      while( true ) {
         Socket socket = null;
         DataInputStream  fromSocket = null;
         DataOutputStream toSocket = null;

         try {
            socket = clientSockets.poll(2, TimeUnit.SECONDS);     // Wait up to 2 seconds for a queued client
            if( socket != null ) {
               socket.setSoTimeout( CLIENT_SOCKET_TIMEOUT );
               fromSocket = new DataInputStream( socket.getInputStream() );
               toSocket = new DataOutputStream( socket.getOutputStream());

               String clientIpAddress = socket.getInetAddress().getHostAddress();
               processOneClientRequest( clientIpAddress, fromSocket, toSocket );
            }
         } // try
         catch( EOFException eofe ) {
            // Client closed the connection; nothing more to read.
         }
         catch( Exception e ) {
            // Any failure other than end of stream, including a read timeout, is logged here and
            // the worker moves on to the next socket.
            getMainFrame().appendLine( MESSAGES[8] + e.toString() );
         }
         finally {
            // Runs on every path, so each dequeued connection is closed whether processing
            // succeeded, hit end of stream or failed.
            try {
               if( fromSocket != null ) {
                  fromSocket.close( );
               }
               if( socket != null ) {
                  socket.close( );
               }
            }
            catch( IOException e ) {
            }
         }
      }  // while( true...
   }

   /**
    * Synchronized so two concurrent calls cannot both see a slot empty and start two threads for
    * it; calling again once all slots are filled starts nothing.
    */
   public synchronized void start() throws IOException
   {
      //Start as many listener threads as necessary.
      for( int i=0; i<runner.length; i++ ) {
         if( runner[i] == null ) {
            runner[i] = new Thread( this );
            runner[i].start();
         }
      }
   }

   /**
    * Turning auto reply on first hides and drops any open documents, so the next GUI-mode
    * notification builds a fresh one.
    */
   public synchronized void setAutoPlay( boolean auto )
   {
      if( auto )
         hideGUI( );  // Clean up GUI
      autoReply = auto;
   }

   public synchronized void setNoGui( boolean hide )
   {
      if( hide )
         hideGUI( );  // Clean up GUI
      noGui = hide;
   }

   public synchronized boolean isAutoReply( )
   {
      return( autoReply );
   }

   /**
    * Picks the document slot by checking email, then pager, then GSM; a notification of none of
    * these types leaves doc null and is dropped. The document is found or created under the lock,
    * but addMessage runs outside it.
    */
   private void send2GUI( VDeviceNotificationMessage notification )
   {
      VDeviceDocument doc = null;

      synchronized(this)
      {
         if( notification.isEmailMessage() == true )
         {
            if( getDocuments()[EMAIL_DOCUMENT] == null )
            {
               doc = new VDeviceEmailDocument( );
               doc.setVdevice( new VDeviceEmail() );
               getDocuments()[EMAIL_DOCUMENT] = doc;
               doc.setServerPort( getListenPort());
               // Called only after the document is stored in its slot and given its port, and it
               // receives this dispatcher as its argument.
               doc.initialize( this );
            }
            else
            {
               doc = getDocuments()[EMAIL_DOCUMENT];
            }
         }
         else if( notification.isPagerMessage() == true )
         {
            if( getDocuments()[PAGER_DOCUMENT] == null )
            {
               doc = new VDevicePagerDocument( );
               doc.setVdevice( new VDevicePager() );
               getDocuments()[PAGER_DOCUMENT] = doc;
               doc.setServerPort( getListenPort());
               doc.initialize( this );
            }
            else
            {
               doc = getDocuments()[PAGER_DOCUMENT];
            }
         }
         else if( notification.isGsmMessage() == true )
         {
            if( getDocuments()[GSM_DOCUMENT] == null )
            {
               doc = new VDeviceTextPhoneDocument( );
               doc.setVdevice( new VDeviceTextPhone() );
               getDocuments()[GSM_DOCUMENT] = doc;
               doc.setServerPort( getListenPort());
               doc.initialize( this );
            }
            else
            {
               doc = getDocuments()[GSM_DOCUMENT];
            }
         }
      }

      if( doc != null )
         doc.addMessage( notification );
   }

   /**
    * Reads jobs from one connection until processOneJob returns false, then logs the count; for
    * example, three notifications followed by a null read log a count of 3. If a read throws
    * instead, the exception escapes and no count is logged.
    */
   private void processOneClientRequest( String ipAddress,
                                         DataInputStream  fromClient,
                                         DataOutputStream toClient )
   throws SocketException, IOException, Exception
   {
      int i = 0;
      while( processOneJob( ipAddress, fromClient, toClient ) ) {
         i++;
      }
      getMainFrame().appendLine( MESSAGES[1] + i + MESSAGES[0] );
   }

   /**
    * Order per job: read a notification, tag it with the sender's IP, acknowledge it, log it, then
    * route it. A null notification ends the connection's loop.
    */
   private boolean processOneJob( String ipAddress,
                                  DataInputStream  fromClient,
                                  DataOutputStream fromServer )
   throws IOException, Exception
   {
      boolean done = false;
      VDeviceProtocol p = VDeviceProtocol.getInstance();
      VDeviceNotificationMessage notification = p.readNotification( fromClient );
      if( notification != null )
      {
         notification.setSenderIpAddress( ipAddress );
         p.sendAck( fromServer );
         
         getMainFrame().appendLine( MESSAGES[6] + notification.toPrintString() );
         
         if( isAutoReply() || isNoGui())
         {
            // In auto-reply or no-GUI mode every job closes and clears all open documents before
            // anything else happens.
            cleanGUI();
            if( isAutoReply() )
            {
               reply( notification );
            }
         }
         else
         {
            // A GUI failure is only logged; done still becomes true, so the connection keeps being
            // read.
            try
            {
               send2GUI( notification );
            }
            catch( Exception e )
            {
               getMainFrame().appendLine( MESSAGES[5] + e.toString());
            }
         }

         done = true;
      }
      return( done );
   }

   /**
    * Closes each open document and empties its slot, unlike hideGUI, which only hides it.
    */
   private synchronized void cleanGUI( )
   {
      VDeviceDocument docs[] = getDocuments();
      for( int i=0; i<docs.length; i++ )
      {
         if( docs[i] != null )
         {
            docs[i].close( );
            docs[i] = null;
         }
      }
   }

   private synchronized void hideGUI( )
   {
      VDeviceDocument docs[] = getDocuments();
      for( int i=0; i<docs.length; i++ )
      {
         if( docs[i] != null )
         {
            docs[i].hide( );
            docs[i] = null;
         }
      }
   }
   
   /**
    * Answers only when the notification offers choices, picking one at random with a generator
    * seeded from the current time; with three choices nextInt(3) yields 0, 1 or 2. Type 1 puts
    * response key, a space and the choice in the subject and keeps the original message. Type 2
    * sends only the choice. Type 3 sends key, space, choice, a newline, then the original message.
    * Other types get a reply with no subject or message set here.
    */
   private void reply( VDeviceNotificationMessage notification )
   throws Exception
   {
      if(( notification.getChoices() != null ) &&
         ( notification.getChoices().size() > 0 ))
      {
         Date         now = new Date( );
         Random       r = new Random( now.getTime( ));
         int          i = r.nextInt( notification.getChoices().size( ));
         String       reply = notification.getChoices().get( i );

         VDeviceReply rpy = new VDeviceReply( );
         rpy.setReceiverIpAddress( notification.getSenderIpAddress( ));
         rpy.setReceiverPort( notification.getSenderPort( ));
         rpy.setId( notification.getId( ));
         rpy.setDeviceType( notification.getDeviceType( ));
         if( notification.getDeviceType() == 1 )
         {
            rpy.setSubject( notification.getResponseKey( ) + " " + reply );
            rpy.setMessage( notification.getMessage() );
         }
         if( notification.getDeviceType( ) == 2 )
         {
            rpy.setMessage( reply );
         }
         if( notification.getDeviceType( ) == 3 )
         {
            rpy.setMessage( notification.getResponseKey( ) + " " + reply + "\n" +
                            notification.getMessage( ));
         }
         
         VDeviceProtocol p = VDeviceProtocol.getInstance();
         Socket          clientSocket;
         // The reply goes over a new connection to the sender's address and port taken from the
         // notification, not over the incoming socket.
         clientSocket = new Socket( notification.getSenderIpAddress(),
                                    notification.getSenderPort( ));
         DataOutputStream os = new DataOutputStream(clientSocket.getOutputStream());
         p.sendReply( os, rpy );
         getMainFrame().appendLine( MESSAGES[3] + rpy.toPrintString( ));
      }
      else
      {
         // With no choices nothing is sent; only the notification id is logged.
         getMainFrame().appendLine( MESSAGES[2] + notification.getId() + MESSAGES[4] );
      }
   }

   /**
    * Matches by reference and clears every slot holding that exact document.
    */
   public synchronized void remove( VDeviceDocument doc )
   {
      for( int i=0; i<getDocuments().length; i++ )
      {
         if( getDocuments()[i] == doc )
         {
            getDocuments()[i] = null;
         }
      }
   }

   /**
    * Public path for replies built outside this class; a failure is logged and rethrown so the
    * caller still sees it.
    */
   public void sendReply( VDeviceReply reply )
   throws Exception
   {
      try
      {
         VDeviceProtocol p = VDeviceProtocol.getInstance();
         Socket          clientSocket;
         clientSocket = new Socket( reply.getReceiverIpAddress(),
                                    reply.getReceiverPort( ));
         DataOutputStream os = new DataOutputStream(clientSocket.getOutputStream());
         p.sendReply( os, reply );
         getMainFrame().appendLine( MESSAGES[3] + reply.toPrintString( ));
      }
      catch( Exception e )
      {
         getMainFrame().appendLine( MESSAGES[7] + e.getMessage());
         throw e;
      }
   }

   public void addClientSocket( Socket socket )
   {
      try {
         // The queue is unbounded, so put only fails if the thread is interrupted, which is logged
         // and the socket is not queued.
         clientSockets.put( socket );
      } catch( Exception ie ) {
         getMainFrame().appendLine( MESSAGES[9] + ie.getMessage( ));
      }
   }

   public synchronized int getListenPort()
   {
      return listenPort;
   }

   public synchronized void setListenPort( int listenPort )
   {
      this.listenPort = listenPort;
   }

   /**
    * Returns the live array, so writes through it change the dispatcher's state directly; callers
    * here hold the monitor when they do.
    */
   private VDeviceDocument[] getDocuments()
   {
      return documents;
   }

   public VDeviceMain getMainFrame()
   {
      return mainFrame;
   }

   public void setMainFrame( VDeviceMain mainFrame )
   {
      this.mainFrame = mainFrame;
   }

   public boolean isNoGui()
   {
      return noGui;
   }

   /**
    * XORs each character with a key chosen by its position modulo 5, cycling 1, 87, 82, 102, 98;
    * index 6 gives 6 % 5 = 1, so key 87. A one-character input is XORed with 0x62 before also
    * getting key 1. The result is interned.
    */
   private static String decode( String encoded )
   {
      char[] chars = encoded.toCharArray();
      if( chars.length == 1 )
      {
         chars[0] ^= 0x62;
      }
      for( int i=0; i<chars.length; i++ )
      {
         int key;
         switch( i % 5 )
         {
            case 0:  key = 1;   break;
            case 1:  key = 87;  break;
            case 2:  key = 82;  break;
            case 3:  key = 102; break;
            default: key = 98;  break;
         }
         chars[i] ^= key;
      }
      return new String( chars ).intern();
   }

};
