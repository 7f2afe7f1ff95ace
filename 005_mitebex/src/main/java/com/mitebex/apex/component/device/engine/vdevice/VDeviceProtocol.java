/*
 * Reads and writes the VDevice wire format over Java data streams, where every frame starts with
 * the magic long and a command int, followed by a command-specific body. Each send method has a
 * matching read method that expects the same fields in the same order, so changing one side means
 * changing the other. readNotification returns null on a package end flag, which lets a caller
 * read notifications until null marks the end of a batch. One shared instance comes from
 * getInstance, and the sender IP written in each frame is looked up from the local host rather
 * than taken from the message.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.InvalidProtocolException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton
 *
 * Read/Write VDevice network protocol (format):
 *
 * Note: string = modified UTF-8 string as written by DataOutputStream.writeUTF
 *
 * <magic number: 1-long> + <command: 1-int> + message
 *
 * NOTIFICATION = 1
 *  + <id: 1-long> + <senderIpAddress: string> + <senderPort: 1-int> + <timestamp: string> + <sender: string>
 *  + <recipient: string> + <deviceType: 1-int> + <subject: string> + <responseKey: string> + <notification: string>
 *  + <number of choices: 1-int> + choice strings...
 *
 * REPLY = 2
 *  + <id: 1-long> + <senderIpAddress: string> + <senderPort: 1-int>  + <sender: string> + <deviceType: 1-int>
 *  + <subject: string> + <message: string>
 *
 * PACKAGE END FLAG = 3
 *
 * ACK = 4
 *
 */
public class VDeviceProtocol extends TelviRoObject {
    /**
     * Every read method checks this value first and throws InvalidProtocolException on a mismatch,
     * so both ends must use the same constant.
     */
    private static final long MAGIC_NUMBER = 8802667961027306921L;

    /**
     * Command codes that follow the magic number; they must stay equal to the values listed in the
     * class comment.
     */
    private static final int CMD_NOTIFICAION = 1;
    private static final int CMD_REPLY = 2;
    private static final int CMD_PACK_END = 3;
    private static final int CMD_ACK = 4;

    /**
     * Device type codes are written and read as plain ints; nothing in this class checks that a
     * received value is one of them.
     */
    protected static final int TYPE_PAGER = 101;
    protected static final int TYPE_EMAIL = 102;
    protected static final int TYPE_PHONE = 103;
    protected static final int TYPE_AUTO = 104;

    private static VDeviceProtocol instance;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized VDeviceProtocol getInstance() {
        if (instance == null) {
            instance = new VDeviceProtocol();
        }
        return instance;
    }

    /**
     * A frame with no body, which makes readNotification return null instead of a message.
     */
    public void sendPackageEndFlag(DataOutputStream dos) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_PACK_END);
    }

    /**
     * A frame with no body, checked on the other end by readAck.
     */
    public void sendAck(DataOutputStream dos) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_ACK);
    }

    public void sendNotification(DataOutputStream dos, VDeviceNotificationMessage message) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_NOTIFICAION);
        dos.writeLong(message.getId());
        // The IP comes from getLocalHostAddress, not from the message, and is null if the lookup
        // failed; it goes through writeString like the other strings.
        writeString(dos, getLocalHostAddress());
        dos.writeInt(message.getSenderPort());
        writeString(dos, message.getTimestamp());
        writeString(dos, message.getSender());
        writeString(dos, message.getRecipient());
        dos.writeInt(message.getDeviceType());
        writeString(dos, message.getSubject());
        writeString(dos, message.getResponseKey());
        writeString(dos, message.getMessage());

        // A null list is written as count 0, the same as an empty list; the reader then sets no
        // choices in either case.
        List<String> choices = message.getChoices();
        if (choices == null) {
            dos.writeInt(0);
            return;
        } else {
            dos.writeInt(choices.size());
            for (String choice : choices) {
                writeString(dos, choice);
            }
        }
    }

    /**
     * Reads exactly one frame, and a stream that ends early raises the EOFException thrown by
     * DataInputStream; any command other than notification or package end is rejected.
     */
    public VDeviceNotificationMessage readNotification(DataInputStream dis) throws IOException {
        long magicNumber = dis.readLong();
        if (magicNumber != MAGIC_NUMBER) {
            throw new InvalidProtocolException();
        }

        int command = dis.readInt();
        if (command == CMD_PACK_END) {
            return null;
        }

        if (command != CMD_NOTIFICAION) {
            throw new InvalidProtocolException();
        }

        VDeviceNotificationMessage message = new VDeviceNotificationMessage();
        message.setId(dis.readLong());
        message.setSenderIpAddress(dis.readUTF());
        message.setSenderPort(dis.readInt());
        message.setTimestamp(dis.readUTF());
        message.setSender(dis.readUTF());
        message.setRecipient(dis.readUTF());
        message.setDeviceType(dis.readInt());
        message.setSubject(dis.readUTF());
        message.setResponseKey(dis.readUTF());
        message.setMessage(dis.readUTF());

        int numberOfChoices = dis.readInt();
        // A count of zero or less returns the message without calling setChoices, so it keeps
        // whatever default VDeviceNotificationMessage gives it.
        if (numberOfChoices <= 0) {
            return message;
        }
        else {
            List<String> choices = new ArrayList<String>();
            for (int i = 0; i < numberOfChoices; i++)  {
                String choice = dis.readUTF();
                choices.add(choice);
            }
            message.setChoices(choices);
        }

        return message;
    }

    /**
     * The reply body has no timestamp, recipient, response key or choices, and its field order
     * must match readReply.
     */
    public void sendReply(DataOutputStream dos, VDeviceReply reply) throws IOException {

        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_REPLY);
        dos.writeLong(reply.getId());
        writeString(dos, getLocalHostAddress());
        dos.writeInt(reply.getSenderPort());
        writeString(dos, reply.getSender());
        dos.writeInt(reply.getDeviceType());
        writeString(dos, reply.getSubject());
        writeString(dos, reply.getMessage());
    }

    /**
     * Unlike readNotification, a package end flag here is not accepted and raises
     * InvalidProtocolException.
     */
    public VDeviceReply readReply(DataInputStream dis) throws IOException {
        long magicNumber = dis.readLong();
        if (magicNumber != MAGIC_NUMBER) {
            throw new InvalidProtocolException();
        }

        int command = dis.readInt();
        if (command != CMD_REPLY) {
            throw new InvalidProtocolException();
        }

        VDeviceReply reply = new VDeviceReply();
        reply.setId(dis.readLong());
        reply.setSenderIpAddress(dis.readUTF());
        reply.setSenderPort(dis.readInt());        
        reply.setSender(dis.readUTF());
        reply.setDeviceType(dis.readInt());
        reply.setSubject(dis.readUTF());
        reply.setMessage(dis.readUTF());

        return reply;
    }

    /**
     * Consumes the 12-byte ack frame (8-byte magic plus 4-byte command) and returns normally only
     * if both values match.
     */
    public void readAck(DataInputStream dis) throws IOException {
        long magicNumber = dis.readLong();
        if (magicNumber != MAGIC_NUMBER) {
            throw new InvalidProtocolException();
        }

        int command = dis.readInt();
        if (command != CMD_ACK) {
            throw new InvalidProtocolException();
        }
    }

    //	 Helper function to prevent null string from being written
    private void writeString(DataOutputStream dos, String string) throws IOException {
        // DataOutputStream.writeUTF throws on null, so empty input is written as a zero-length
        // string; the reader then gets "" back, never null.
        if (StringUtility.isEmptyString(string)) {
            dos.writeUTF("");
            return;
        }
        dos.writeUTF(string);
    }

    /**
     * Never throws: a failed lookup is logged and null is returned.
     */
    private String getLocalHostAddress() {
        String ipAddress = null;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ipAddress = addr.getHostAddress();
        } catch (UnknownHostException e) {
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {MessageProtocol.VDEVICE.toString(), e});
        }
        return ipAddress;
    }
}
