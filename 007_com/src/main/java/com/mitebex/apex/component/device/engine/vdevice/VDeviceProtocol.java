/*
 * Encodes and decodes the binary frames exchanged with vdevices over data streams. Every frame
 * starts with the MAGIC_NUMBER long followed by an int command code. Notification and reply frames
 * then carry their fields in a fixed order, so each send method and its matching read method must
 * list the same fields in the same order. A batch of notifications is read by calling
 * readNotification until it returns null on a package-end frame, and acks are written with sendAck
 * and checked with readAck.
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
import java.util.Iterator;
import java.util.List;

/**
 * Handles network protocol for vdevices
 */
public class VDeviceProtocol extends TelviRoObject {

    /**
     * Written first in every frame; each read method compares the first long against it and throws
     * InvalidProtocolException on a mismatch, so a stream that is out of step is rejected before
     * any field is parsed.
     */
    private final static long MAGIC_NUMBER = 8802667961027306921L;

    /**
     * Command codes sent as the int right after the magic number: readNotification accepts
     * CMD_NOTIFICAION or CMD_PACK_END, readReply only CMD_REPLY, and readAck only CMD_ACK.
     */
    private static final int CMD_NOTIFICAION = 1;
    private static final int CMD_REPLY = 2;
    private static final int CMD_PACK_END = 3;
    private static final int CMD_ACK = 4;


    /** Pager vdevice type */
    protected static final int TYPE_PAGER = 101;
    /** Email vdevice type */
    protected static final int TYPE_EMAIL = 102;
    /** Phone vdevice type */
    protected static final int TYPE_PHONE = 103;
    /** Automatic (controlled by the application logic) */
    protected static final int TYPE_AUTO = 104;

    /**
     * Lazily created shared instance; the class keeps no per-stream state, so one instance can
     * serve every connection.
     */
    private static VDeviceProtocol instance;

    /**
     * Returns the VDeviceProtocol object
     * @return the VDeviceProtocol object
     */
    public static synchronized VDeviceProtocol getInstance() {
        // getInstance is synchronized so that two threads calling it for the first time cannot
        // each create an instance.
        if (instance == null) {
            instance = new VDeviceProtocol();
        }

        return instance;
    }

    /**
     * Sends a package end flag
     * @param dos DataOutputStream
     */
    public void sendPackageEndFlag(DataOutputStream dos) throws IOException {
        // A package-end frame is only the 12-byte header (an 8-byte long plus a 4-byte int), which
        // readNotification turns into a null return.
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_PACK_END);
    }

    /**
     * Sends an ack
     * @param dos DataOutputStream
     */
    public void sendAck(DataOutputStream dos) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_ACK);
    }

    /**
     * Sends a vdevice message
     * @param dos DataOutputStream
     * @param vDeviceMessage VDeviceNotificationMessage
     */
    public void sendNotification(DataOutputStream dos, VDeviceNotificationMessage vDeviceMessage) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_NOTIFICAION);

        dos.writeLong(vDeviceMessage.getId());
        // The sender address is taken from the local host rather than from the message; if it
        // cannot be resolved, getLocalHostAddress yields null and that null is passed to
        // writeString.
        writeString(dos, getLocalHostAddress());
        dos.writeInt(vDeviceMessage.getSenderPort());
        writeString(dos, vDeviceMessage.getTimestamp());
        writeString(dos, vDeviceMessage.getSender());
        writeString(dos, vDeviceMessage.getRecipient());
        dos.writeInt(vDeviceMessage.getDeviceType());
        writeString(dos, vDeviceMessage.getSubject());
        writeString(dos, vDeviceMessage.getResponseKey());
        writeString(dos, vDeviceMessage.getMessage());

        // Choices are length-prefixed: a null list is written as count 0, and three choices are
        // written as count 3 followed by three UTF strings.
        List choices = vDeviceMessage.getChoices();
        if (choices == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(choices.size());
            for (Iterator iterator = choices.iterator(); iterator.hasNext();) {
                String choice = (String) iterator.next();
                writeString(dos, choice);
            }
        }
    }

    /**
     * Reads a notification message
     * @param dis DataInputStream
     * @return VDeviceNotificationMessage
     */
    public VDeviceNotificationMessage readNotification(DataInputStream dis) throws IOException {
        long magicNumber = dis.readLong();
        if (magicNumber != MAGIC_NUMBER) {
            throw new InvalidProtocolException();
        }

        int command = dis.readInt();

        // Package-end returns null instead of throwing, so callers can loop over notifications
        // until the batch ends.
        if (command == CMD_PACK_END) {
            return null;
        }

        if (command != CMD_NOTIFICAION) {
            throw new InvalidProtocolException();
        }

        VDeviceNotificationMessage notificationMessage = new VDeviceNotificationMessage();
        notificationMessage.setId(dis.readLong());
        notificationMessage.setSenderIpAddress(dis.readUTF());
        notificationMessage.setSenderPort(dis.readInt());
        notificationMessage.setTimestamp(dis.readUTF());
        notificationMessage.setSender(dis.readUTF());
        notificationMessage.setRecipient(dis.readUTF());
        notificationMessage.setDeviceType(dis.readInt());
        notificationMessage.setSubject(dis.readUTF());
        notificationMessage.setResponseKey(dis.readUTF());
        notificationMessage.setMessage(dis.readUTF());

        // For a count of 0 or less, setChoices is never called, so an empty choices list that was
        // sent is not rebuilt on the reading side.
        int size = dis.readInt();
        if (size > 0) {
            List choices = new ArrayList();
            for (int i = 0; i < size; i++) {
                String choice = dis.readUTF();
                choices.add(choice);
            }
            notificationMessage.setChoices(choices);
        }

        return notificationMessage;
    }

    /**
     * Sends a vdevice reply
     * @param dos DataOutputStream
     * @param vDeviceReply VDeviceReply
     */
    public void sendReply(DataOutputStream dos, VDeviceReply vDeviceReply) throws IOException {
        dos.writeLong(MAGIC_NUMBER);
        dos.writeInt(CMD_REPLY);

        // Reply frames carry no timestamp, recipient, response key or choices, and this field
        // order must match readReply.
        dos.writeLong(vDeviceReply.getId());
        writeString(dos, getLocalHostAddress());
        dos.writeInt(vDeviceReply.getSenderPort());
        writeString(dos, vDeviceReply.getSender());
        dos.writeInt(vDeviceReply.getDeviceType());
        writeString(dos, vDeviceReply.getSubject());
        writeString(dos, vDeviceReply.getMessage());
    }

    /**
     * Reads a vdevice reply
     * @param dis DataInputStream
     * @return VDeviceReply
     */
    public VDeviceReply readReply(DataInputStream dis) throws IOException {
        long magicNumber = dis.readLong();
        if (magicNumber != MAGIC_NUMBER) {
            throw new InvalidProtocolException();
        }

        // Unlike readNotification, a package-end command is rejected here as a protocol error.
        int command = dis.readInt();
        if (command != CMD_REPLY) {
            throw new InvalidProtocolException();
        }

        VDeviceReply vDeviceReply = new VDeviceReply();
        vDeviceReply.setId(dis.readLong());
        vDeviceReply.setSenderIpAddress(dis.readUTF());
        vDeviceReply.setSenderPort(dis.readInt());
        vDeviceReply.setSender(dis.readUTF());
        vDeviceReply.setDeviceType(dis.readInt());
        vDeviceReply.setSubject(dis.readUTF());
        vDeviceReply.setMessage(dis.readUTF());

        return vDeviceReply;
    }

    /**
     * Reads an ack
     * @param dis DataInputStream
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

    /**
     * A string that StringUtility treats as empty is written as a zero-length UTF string, so the
     * reader still finds a length prefix; writeUTF throws UTFDataFormatException if the encoded
     * string is longer than 65535 bytes.
     */
    private void writeString(DataOutputStream dos, String string) throws IOException {
        if (StringUtility.isEmptyString(string)) {
            dos.writeUTF("");
        } else {
            dos.writeUTF(string);
        }
    }

    /**
     * Looks up the local host address on each call; on UnknownHostException it logs under the
     * VDEVICE protocol and returns null, so the send goes on instead of failing.
     */
    private String getLocalHostAddress() {
        String hostAddress = null;
        try {
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {MessageProtocol.VDEVICE.toString(), e});
        }

        return hostAddress;
    }
}
