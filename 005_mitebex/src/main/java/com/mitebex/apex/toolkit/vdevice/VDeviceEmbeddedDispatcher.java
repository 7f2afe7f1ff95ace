/*
 * Takes client sockets handed in through addClientSocket and works through them one at a time on
 * the thread running run. For each socket it reads notifications until none is returned,
 * acknowledges each one, and queues it for consumers, who collect them through processNotification
 * with a timeout. The two blocking queues are the state shared between the thread adding sockets,
 * the dispatch thread and consumers. sendReply works apart from this loop by opening a new
 * outbound connection to the address and port named in the reply.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceProtocol;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VDeviceEmbeddedDispatcher implements Runnable
{
    /**
     * Read timeout in milliseconds (10 seconds) set on each client socket, so a silent client
     * makes a read throw instead of holding the single dispatch thread indefinitely.
     */
    private static int CLIENT_SOCKET_TIMEOUT = 10 * 1000;
    
    private BlockingQueue<Socket> clientSockets = new LinkedBlockingQueue<Socket>();
    private BlockingQueue<VDeviceNotificationMessage> notifications = new LinkedBlockingQueue<VDeviceNotificationMessage>();
    
    @Override
    public void run()
    {
        while (true)
        {
            Socket clientSocket = null;
            DataInputStream rdr = null;
            
            try
            {
                // A 2-second poll rather than take() lets the loop come round even when no clients
                // arrive; null just means nothing was queued in that time.
                clientSocket = clientSockets.poll(2, TimeUnit.SECONDS);
                if (clientSocket != null)
                {
                    clientSocket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
                    rdr = new DataInputStream(clientSocket.getInputStream());
                    processOneClientRequest(rdr, new DataOutputStream(clientSocket.getOutputStream()));
                }
            }
            catch (EOFException ex)
            {
                // the client closed the connection
            }
            catch (Exception ex)
            {
                // Any other failure, including a read timeout on the socket, is printed and the
                // loop goes on to the next socket.
                ex.printStackTrace();
            }
            finally
            {
                // Closing in finally releases the socket whether the client ended normally, by EOF
                // or by an error.
                try
                {
                    if (rdr != null)
                    {
                        rdr.close();
                    }
                    
                    if (clientSocket != null)
                    {
                        clientSocket.close();
                    }
                }
                catch (IOException ex)
                {
                }
            }
        }
    }
    
    private void processOneClientRequest(DataInputStream rdr, DataOutputStream out) throws SocketException, IOException, Exception
    {
        // Keeps reading from the same connection while processOneJob returns true, so one client
        // can send several notifications in a row.
        boolean processed;
        do
        {
            processed = processOneJob(rdr, out);
        }
        while (processed);
    }
    
    private boolean processOneJob(DataInputStream rdr, DataOutputStream out) throws IOException, Exception
    {
        boolean ok = false;
        
        VDeviceProtocol protocol = VDeviceProtocol.getInstance();
        VDeviceNotificationMessage notification = protocol.readNotification(rdr);
        // A null notification ends the read loop for this client.
        if (notification != null)
        {
            // The client gets its ack before the notification is placed on the queue for
            // consumers.
            protocol.sendAck(out);
            getNotifications().add(notification);
            ok = true;
        }
        
        return ok;
    }
    
    public void sendReply(VDeviceReply reply) throws Exception
    {
        try
        {
            VDeviceProtocol protocol = VDeviceProtocol.getInstance();
            // Each reply opens a new connection to the receiver given in the reply rather than
            // using any client socket.
            Socket socket = new Socket(reply.getReceiverIpAddress(), reply.getReceiverPort());
            protocol.sendReply(new DataOutputStream(socket.getOutputStream()), reply);
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    public void addClientSocket(Socket socket)
    {
        try
        {
            clientSockets.put(socket);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Waits up to interval seconds and returns null on timeout or if the waiting thread is
     * interrupted.
     */
    public VDeviceNotificationMessage processNotification(long interval)
    {
        try
        {
            return getNotifications().poll(interval, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex)
        {
            return null;
        }
    }
    
    private BlockingQueue<VDeviceNotificationMessage> getNotifications()
    {
        return notifications;
    }
}
