/*
 * Hands out socket connections for a device engine. In keep-connection mode it reuses one shared
 * connection, and otherwise it opens a new connection for each call. Every public method
 * synchronizes on the manager, and the checkedOut flag with wait/notifyAll acts as a lock, so only
 * one caller holds the shared connection at a time. Callers pair each connect with close(conn),
 * which only releases the shared connection but closes any other one outright. close() tears down
 * the shared connection and wakes any waiters.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import socks.SocksException;

public class UcpSocketConnectionManager extends TelviRoObject
{
  /**
   * Used as both the connect timeout and the read timeout, in milliseconds (120 s).
   */
  private static final int DEFAULT_TIMEOUT             = 120000;
  /**
   * Bounds each single wait, not the total wait, because the waiting loop in connect rechecks the
   * flag after every wakeup.
   */
  private static final int DEFAULT_WAIT_TIMEOUT        = 10000;

  /**
   * The connection reused in keep-connection mode; it is null until first created and again after
   * close().
   */
  private ClientSocketConnection socketConnection;
  /**
   * True while a caller holds a connection handed out by connect; it is guarded by this object's
   * monitor.
   */
  private boolean checkedOut;

  public synchronized ClientSocketConnection connect(UcpSocketEngineSetting settings,
                                                     UcpSocketDeviceEngine deviceEngine,
                                                     String address, int port)
      throws SocksException, UnknownHostException, IOException, InterruptedException
  {
    final ClientSocketConnection conn = getSocketConnection();
    if(conn != null && conn.newConnection)
    {
      // The shared connection is no longer new once it is handed out again.
      conn.newConnection = false;
    }

    ClientSocketConnection clientConn = conn;
    if(deviceEngine.isKeepConnection())
    {
      // A missing or dead shared connection is replaced and handed out at once, without waiting on
      // checkedOut.
      if(conn == null || conn.socket == null || conn.socket.isClosed() || !conn.socket.isConnected())
      {
        // No usable shared connection: open one and keep it.
        clientConn = createNewConnection(settings, deviceEngine, address, port);
        this.setSocketConnection(clientConn);
        this.checkedOut = true;
        return clientConn;
      }
      // A target other than the engine's configured server gets its own connection that is never
      // stored, so close(conn) later closes it fully.
      if(!address.equals(deviceEngine.getServerAddress()) || port != deviceEngine.getServerPort())
      {
        clientConn = createNewConnection(settings, deviceEngine, address, port);
      }
      else
      {
        // Wait until the shared connection is released by its current user.
        for (boolean retried = true; retried;)
        {
          retried = false;
          // wait releases the monitor so close can clear the flag; the loop rechecks after each
          // notify, timeout or spurious wakeup.
          if (this.checkedOut)
          {
            this.logWarn(LogMessages.UCP_SOCKET_IS_USED);
            wait(DEFAULT_WAIT_TIMEOUT);
            retried = true;
          }
        }
      }
    }
    else
    {
      // Without keep-connection mode, every call gets a private connection that close(conn) later
      // shuts down completely.
      clientConn = createNewConnection(settings, deviceEngine, address, port);
    }

    this.checkedOut = true;

    return clientConn;
  }

  public synchronized void close(ClientSocketConnection conn)
  {

    // The identity check means only the stored shared object stays open; releasing it clears the
    // flag and wakes blocked connect calls.
    if(conn == this.getSocketConnection() && conn != null)
    {
      this.checkedOut = false;
      notifyAll();
      return;
    }

    try
    {
      if(conn != null)
      {
        // The streams close in order, then the socket; an exception at any step skips the
        // remaining steps and is only logged.
        if(conn.clientInput != null)
        {
          conn.clientInput.close();
        }
        if(conn.clientOutput != null)
        {
          conn.clientOutput.close();
        }
        if(conn.socket != null)
        {
          conn.socket.close();
        }
      }
    }
    catch (Exception e)
    {
      this.logWarn(LogMessages.UCP_DISCONNECT_FAILED);
    }
  }

  public synchronized void close()
  {
    final ClientSocketConnection conn = this.getSocketConnection();

    try
    {
      if(conn != null)
      {
        if(conn.clientInput != null)
        {
          conn.clientInput.close();
        }
        if(conn.clientOutput != null)
        {
          conn.clientOutput.close();
        }
        if(conn.socket != null)
        {
          conn.socket.close();
        }
        // The shared reference is dropped only when every close succeeded.
        this.setSocketConnection(null);
      }
    }
    catch (Exception e)
    {
      this.logWarn(LogMessages.UCP_DISCONNECT_FAILED);
    }
    // The flag is cleared and waiters are woken even when closing failed, so blocked connect calls
    // do not wait on a torn-down connection.
    this.checkedOut = false;
    notifyAll();
  }

  private ClientSocketConnection createNewConnection(UcpSocketEngineSetting settings,
                                                     UcpSocketDeviceEngine deviceEngine,
                                                     String address, int port)
      throws SocksException, UnknownHostException, IOException
  {
    ClientSocketConnection conn = new ClientSocketConnection();
    if(settings.hasProxy())
    {
      conn.socket =
            deviceEngine.getProxyConfiguration().createProxySocketFactory(settings.getProxyAddress(),
                  settings.getProxyPort(), settings.getProxyLoginID(), settings.getProxyPassword(),
                  settings.isResolveAddrLocally()).createSocket();
    }
    else
    {
      conn.socket = new Socket();
    }

    // This is set before connecting, so every later read on the socket throws
    // SocketTimeoutException after 120 s of silence.
    conn.socket.setSoTimeout(DEFAULT_TIMEOUT);
    SocketAddress socketAddress = new InetSocketAddress(address, port);
    conn.socket.connect(socketAddress, DEFAULT_TIMEOUT);


    // The InputStreamReader is built without a charset, so it uses the platform default encoding.
    conn.clientInput = new BufferedReader(new InputStreamReader(conn.socket
        .getInputStream()));
    conn.clientOutput = new PrintStream(conn.socket.
        getOutputStream());


    // connect clears this the next time the shared object is handed out, so only the first user
    // sees it as new.
    conn.newConnection = true;
    return conn;
  }

  private ClientSocketConnection getSocketConnection()
  {
    return socketConnection;
  }

  private void setSocketConnection(ClientSocketConnection socketConnection)
  {
    this.socketConnection = socketConnection;
  }

  /*package*/ class ClientSocketConnection
  {
    /*package*/ BufferedReader clientInput;
    /*package*/ PrintStream clientOutput;
    /*package*/ Socket  socket;
    /*package*/ boolean newConnection;
  }
}
