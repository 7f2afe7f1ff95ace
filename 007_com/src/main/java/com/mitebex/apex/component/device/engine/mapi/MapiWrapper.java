/*
 * Bridges Java to a native MAPI library through JNI. loadLibrary must run before any native
 * method, and connect then stores the native session handle that sendMessage, query and disconnect
 * pass back to the library. Each native call returns a NativeReturnedData whose success flag
 * decides whether the wrapper throws, with the native error text put into the log message. A
 * handle of 0 means no session, and in that state send and query do nothing. The loaded flag and
 * its lock are static, so one load serves every instance, while each instance holds its own
 * session handle.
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
     * Read and written only inside loadLibrary while the lock is held, so two threads cannot both
     * see false and load twice.
     */
    private static boolean libraryLoaded = false;
    private static ReentrantLock lock;
    /**
     * Native session handle; it stays 0 until a successful connect and is the value isSessionValid
     * tests.
     */
    private long mapiSession;
    private static final String LIBRARY_PATH;
    private static final String QUERY_LOG_ARGUMENT;
    static {
        // Both strings are unmasked once, before any method can use them, and the lock is created
        // in the same block so loadLibrary never finds it null.
        LIBRARY_PATH = decode("");
        QUERY_LOG_ARGUMENT = decode("");
        lock = new ReentrantLock();
    }
    
    private static void setLibraryLoaded(boolean loaded)
    {
        libraryLoaded = loaded;
    }
    
    private static boolean isLibraryLoaded()
    {
        return libraryLoaded;
    }
    
    /*
     * Number of message slots handed to the native query
     */
    private static final int MAX_MSG_IN_ONE_SESSION = 8;
    
    private native NativeReturnedData nativeDoConnection(String profileName, String profilePass);

    private native NativeReturnedData nativeDoDisconnect(long mapiSession);

    private native NativeReturnedData nativeDoSendMessage(long mapiSession, String from,
            String[] toRecipients, String[] ccRecipients, String[] bccRecipients, 
            String[] attachments, String priority, String subject, String mimeBody, String body);
    
    private native NativeReturnedData nativeQuery(long mapiSession, EmailMessageData[] emailMsgData);
    
    /*
     * Loads the native MAPI library once
     */
    public static void loadLibrary()
    {
        //sync the load
        getLock().lock();
        // The flag is set only after System.loadLibrary returns, so a load that throws leaves it
        // false and a later call tries again.
        try
        {
            if (!isLibraryLoaded())
            {
                System.loadLibrary(LIBRARY_PATH);
                setLibraryLoaded(true);
            }
        }
        catch (Exception e)
        {
            // An Exception from the load leaves as an unchecked TelviRoRuntimeException, and the
            // finally block still releases the lock.
            throw new TelviRoRuntimeException(e);
        }
        finally
        {
            getLock().unlock();
        }
    }
    
    /*
     * Opens a MAPI session for the given profile
     */
    public void connect(String profileName, String profilePass)
    {
        // A null password goes to the native side as an empty string, so the native call always
        // gets a non-null value.
        if (profilePass == null)
        {
            profilePass = "";
        }
        // On success the native side returns the session handle in the user long data; on failure
        // a TransportRecoverableException is thrown and the stored handle is left as it was.
        NativeReturnedData result = nativeDoConnection(profileName, profilePass);
        if (!result.isSuccess()) //we could get different errors from the native interface
        {
            //Failed to get CONNECTed
            throw new TransportRecoverableException(logString(LogMessages.MAPI_CONNECTION_FALIED,
                    new Object[]{result.getNativeErrorDescription()}));
        }
        else
        {
            setMapiSession(result.getUserLongData());
        }
    }
    
    /*
     * Closes the MAPI session if one is open
     */
    public boolean disconnect()
    {
        // Returns false both when no session is open and when the native disconnect reports
        // failure.
        boolean retVal = false;
        if (isSessionValid())
        {
            //only needed to disconnect if session is valid
            NativeReturnedData result = nativeDoDisconnect(this.getMapiSession());
            retVal = result.isSuccess(); //we could get different errors from the native interface
        }        
        return retVal;
    }
    
    public void sendMessage(EmailMessageData emailMsg)
    {
        // Without an open session the message is dropped with no exception. All four lists must be
        // non-null here because size() is called on each, and EmailMessageData leaves a list null
        // until something is added or set.
        if (isSessionValid())
        {
            List<String> toRecipients = emailMsg.getRecipients();
            List<String> ccRecipients = emailMsg.getCcs();
            List<String> bccRecipients = emailMsg.getBccs();
            List<String> attachments = emailMsg.getAttachments();
            
            //the native side takes plain String arrays
            String[] toRecipientsStr     = new String[toRecipients.size()];
            String[] ccRecipientsStr     = new String[ccRecipients.size()];
            String[] bccRecipientsStr    = new String[bccRecipients.size()];            
            String[] attachmentsStr      = new String[attachments.size()];
            
            // The HTML body goes in the mimeBody argument and the plain text in the body argument,
            // each as an empty string when missing.
            String bodyMessage = emailMsg.getEmailHtmlMessage();
            if (bodyMessage == null)
            {
                bodyMessage = "";
            }
            
            String textMessage = emailMsg.getMessage();
            if (textMessage == null)
            {
                textMessage = "";
            }

            NativeReturnedData result = nativeDoSendMessage(this.getMapiSession(), emailMsg.getSender(),
                    toRecipients.toArray(toRecipientsStr),
                    ccRecipients.toArray(ccRecipientsStr),
                    bccRecipients.toArray(bccRecipientsStr),
                    attachments.toArray(attachmentsStr),
                    emailMsg.getPriority(),
                    emailMsg.getSubject(), 
                    bodyMessage, 
                    textMessage);
            
            if (!result.isSuccess()) //we could get different errors from the native interface
            {
                throw new TransportRecoverableException(logString(LogMessages.MAPI_FAILED_EXE,
                        new Object[]{result.getNativeErrorDescription()}));
            }
        }
    }

    /*
     * Query for Inbox Messages
     */
    public void query(Vector<EmailMessageData> messages)
    {
        if (isSessionValid())
        {
            // The native query can fill only these eight slots; any slot it leaves empty stays
            // null and is skipped below.
            EmailMessageData[] emailMsgData = new EmailMessageData[MAX_MSG_IN_ONE_SESSION];
            
            NativeReturnedData result = nativeQuery(this.getMapiSession(), emailMsgData);
            // A failed read throws TransportUnrecoverableException, unlike the recoverable
            // exception thrown by connect and sendMessage.
            if (!result.isSuccess())
            {
                //failed while reading the messages
                throw new TransportUnrecoverableException(logString(
                            LogMessages.MAPI_QUERY_FALIED, new Object[]{QUERY_LOG_ARGUMENT,
                            result.getNativeErrorDescription()}));
            }
            // The int data is taken as the count read; zero or a negative value returns before the
            // array is scanned and leaves messages unchanged.
            if (result.getUserIntData() <= 0)
            {
                //no messages were read
                return;
            }
            // Messages are appended after whatever the vector already holds, in slot order; with
            // slots 0 and 2 filled, two elements are added and null slot 1 is skipped.
            for (EmailMessageData message : emailMsgData)
            {
                if (message != null)
                {
                    //build Vector 
                    messages.addElement(message);
                }
            }
        }
    }
    
    /*
     * A session handle of 0 means no session is open
     */
    private boolean isSessionValid()
    {
        if (getMapiSession() != 0)
        {
            return true;
        }
        return false;        
    }

    private long getMapiSession()
    {
        return mapiSession;
    }

    private void setMapiSession(long mapiSession)
    {
        this.mapiSession = mapiSession;
    }
    
    private static ReentrantLock getLock()
    {
        return lock;
    }

    /*
     * Strings are stored XOR-masked and unmasked on class load
     */
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        // Each character is XORed with the value maskAt picks for its index, and a one-character
        // string is first XORed once more with a fixed value.
        if (chars.length == 1)
        {
            chars[0] ^= 0x5e;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ maskAt(i));
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    private static int maskAt(int index)
    {
        // The key repeats every five characters: index 7 gives 7 % 5 = 2 and uses the case-2
        // value, while indexes 0, 5 and 10 share the case-0 value.
        switch (index % 5)
        {
            case 0:
                return 45;
            case 1:
                return 18;
            case 2:
                return 118;
            case 3:
                return 97;
            default:
                return 94;
        }
    }
}
