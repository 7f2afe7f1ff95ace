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

public class VDeviceDispatcher extends TelviRoObject implements Runnable {
	
	static {
		MAX_NUM_THREAD = 5;
		MAX_DOCUMENTS = 4;
		EMAIL_DOCUMENT =0;
		PAGER_DOCUMENT = 1;
		GSM_DOCUMENT   = 2;
		
		CLIENT_SOCKET_TIMEOUT = 10 * 1000; // 10 seconds;
	}
	
	private VDeviceDocument[] documents = new VDeviceDocument[MAX_DOCUMENTS]; 
	private VDeviceMain mainFrame;
	private boolean autoReply = false;
	private boolean noGui = false;
	private int listenPort;
	private BlockingQueue<Socket> clientSockets = new LinkedBlockingQueue<Socket>();
	private Thread[] runner = new Thread[MAX_NUM_THREAD];
	
	private static int MAX_NUM_THREAD;
	private static int MAX_DOCUMENTS;
	private static int EMAIL_DOCUMENT;
	private static int PAGER_DOCUMENT;
	private static int GSM_DOCUMENT;
	
	private static int CLIENT_SOCKET_TIMEOUT;
	
	// Texts are kept encoded and decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	
	/**
	 * This is the thread entry point that process client connection. <br>
	 * The thread will do the following: <br>
	 * <br>
	 * 1. Poll a client (socket) from client queue if one is there <br>
	 * 2. If it gets one then get a io stream <br> 
	 * 3. Process the requests from the iostream <br>
	 * 4. Close the iostream <br> 
	 * 
	 */
	
	public void run() {
		
		while (true) {
			Socket socket = null;
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			
			// Try to get a client
			try {
							
				socket = clientSockets.poll(2, TimeUnit.SECONDS);
				if (socket != null) {
					
					// Set read time out
					socket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
					dataInputStream = new DataInputStream(socket.getInputStream());
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					
					// process all requests from a client
					processOneClientRequest(socket.getInetAddress().getHostAddress(), dataInputStream, dataOutputStream);
				}
				
				
			} catch (EOFException e) {
				// The client has closed the connection
				
			} catch (Exception e) {
							
				getMainFrame().appendLine(STRINGS[5] + e.toString());
				
			} finally {
				// Clean up setup
				try {
					if (dataInputStream != null)
						dataInputStream.close();
					
					if (socket != null)
						socket.close();

				} catch (IOException e) {
					// Nothing more can be done about a failed close
				}
			}
		}
	}
	/**
	 * Start the server's threads <br>
	 */
	synchronized public void start() throws IOException {
		
		for (int i = 0; i < runner.length; i++ )
			if (runner[i] == null) {
				runner[i] = new Thread(this);				
				runner[i].start();
			}
	}

	
	/**
	 * Set auto reply mode
	 * @param autoReply
	 */
	synchronized public void setAutoPlay(boolean autoReply) {
		if (autoReply == true)
			hideGUI();
		this.autoReply = autoReply;
	}
	
	/**
	 * Set no GUI mode
	 * @param noGui
	 */
	synchronized public void setNoGui(boolean noGui) {
		if (noGui == true)
			hideGUI();
		this.noGui = noGui;
	}
	
	/**
	 * Find out wheather or not the mode is auto reply
	 */
	synchronized public boolean isAutoReply() {
		return autoReply;
	}

	/**
	 * Hand a notification to the document of its device type
	 */
	private void send2GUI(VDeviceNotificationMessage msg) {

		VDeviceDocument virtualDevice = null;
		
		// Different Kind of Document should be display in different GUI
		
		synchronized (this) {
			
			if (msg.isEmailMessage()) { 
				
				if (getDocuments()[EMAIL_DOCUMENT] == null) {					
					
					// 1. Create the Email Document
					virtualDevice = new VDeviceEmailDocument();				
					virtualDevice.setVdevice(new VDeviceEmail());
					getDocuments()[EMAIL_DOCUMENT] = virtualDevice;
					virtualDevice.setServerPort(this.getListenPort());
					virtualDevice.initialize(this);
				} else
					
					// 2. Lookup the Email Document
					virtualDevice = getDocuments()[EMAIL_DOCUMENT];
				
			} else if (msg.isPagerMessage()) { 
					
					if (getDocuments()[PAGER_DOCUMENT] == null) {						
						// 3. Create the Pager Document
						virtualDevice = new VDevicePagerDocument();				
						virtualDevice.setVdevice(new VDevicePager());
						getDocuments()[PAGER_DOCUMENT] = virtualDevice; 
						virtualDevice.setServerPort(this.getListenPort());
						virtualDevice.initialize(this);
					} else
						
						// 4. Lookup the Pager Document
						virtualDevice = getDocuments()[PAGER_DOCUMENT];
					
				} else if (msg.isGsmMessage()) { 
					
					if (getDocuments()[GSM_DOCUMENT] == null) {
						
						// 5. Create the GSM Document
						virtualDevice = new VDeviceTextPhoneDocument();					
						virtualDevice.setVdevice(new VDeviceTextPhone());
						getDocuments()[GSM_DOCUMENT] = virtualDevice;
						virtualDevice.setServerPort(this.getListenPort());
						virtualDevice.initialize(this);
						
					} else 
							
						// 6. Lookup the GSM Document
						virtualDevice = getDocuments()[GSM_DOCUMENT];
				}
		}
		

		// If we can find a place to the message
		if (virtualDevice != null) {
			virtualDevice.addMessage(msg);
		}
	}
	
	/**
	 * Process messages from a Client IP
	 * @param clientAdress
	 * @param dataInputStream
	 * @param dataOutputStream
	 * 
	 * @throws SocketException
	 * @throws IOException
	 * @throws Exception
	 */
	private void processOneClientRequest(String clientAdress, DataInputStream dataInputStream, 
		DataOutputStream dataOutputStream) 
	throws SocketException, IOException, Exception {
		
		int count = 0;
		
		while (processOneJob(clientAdress, dataInputStream, dataOutputStream)) {
			count++;
		};
		
		getMainFrame().appendLine(STRINGS[6] + count + STRINGS[7]);
		
	}
		
	/**
	 * Process one message	
	 * 
	 * @return True if it's processed one messages
	 * @throws IOException
	 * @throws Exception
	 * 
	 */
	private boolean processOneJob(String clientAdress, DataInputStream dataInputStream, DataOutputStream dataOutputStream) 
	throws IOException, Exception {

			
		boolean messageArrived = false;
		VDeviceProtocol api = VDeviceProtocol.getInstance(); 
		
		// Read a notification from the stream
		VDeviceNotificationMessage notification = api.readNotification(dataInputStream);
		
		if (notification != null) {
			messageArrived= true;
			notification.setSenderIpAddress(clientAdress);
						
			api.sendAck(dataOutputStream);
						
			getMainFrame().appendLine(STRINGS[4] 
								+ notification.toPrintString());
		
			if (isAutoReply() || isNoGui()) {
				
				// Close all existing GUI
				cleanGUI();
				
				// Let client know we will take care it automatically
				if (isAutoReply())
					reply(notification);	
				
			} else {
				
				try {
					
					send2GUI(notification);

				} catch (Exception e) {
								
					getMainFrame().appendLine(STRINGS[3] + e.toString());
				}
			}
			
		}
		
		// Let the caller know 
		return messageArrived;
	}
	
	private synchronized void cleanGUI() {
		VDeviceDocument[] docs = getDocuments();

		for (int i = 0; i < docs.length; i++ )
			if (docs[i] != null) {
				docs[i].close();
				docs[i] = null;
			}
	}
	
	private synchronized void hideGUI() {
		VDeviceDocument[] docs = getDocuments();

		for (int i = 0; i < docs.length; i++ )
			if (docs[i] != null) {
				docs[i].hide();
				docs[i] = null;
			}
	}	
	
	/**
	 * Reply to the server
	 * @param inNotification
	 */
	private void reply(VDeviceNotificationMessage inNotification) throws Exception {
		
		if (inNotification.getChoices() == null || 
				inNotification.getChoices().size() <= 0) {

			getMainFrame().appendLine(STRINGS[8] + inNotification.getId() + STRINGS[9]);
			return;
		}
		
		Date now = new Date();
		Random r = new Random(now.getTime());
		
		int nextChoice = r.nextInt(inNotification.getChoices().size());
		
		String choice = (String)inNotification.getChoices().get(nextChoice);
		
		// Preapare the reply
		VDeviceReply reply = new VDeviceReply();
		reply.setReceiverIpAddress(inNotification.getSenderIpAddress());
		reply.setReceiverPort(inNotification.getSenderPort());
		reply.setId(inNotification.getId());
		reply.setDeviceType(inNotification.getDeviceType());

		// Device type 1: email
		if (inNotification.getDeviceType() == 1)
			{
				reply.setSubject(inNotification.getResponseKey() + " " + choice); 
				reply.setMessage(inNotification.getMessage());
			}
		
		// Device type 2: pager
		if (inNotification.getDeviceType() == 2)
			reply.setMessage(choice);

		// Device type 3: GSM
		if (inNotification.getDeviceType() == 3)
			{
				reply.setMessage(inNotification.getResponseKey() + " " + choice +
					"\n" + inNotification.getMessage());
			}

		VDeviceProtocol api = VDeviceProtocol.getInstance();
		
		Socket socket = new Socket(inNotification.getSenderIpAddress(),
				inNotification.getSenderPort());		
		
		api.sendReply(new DataOutputStream(socket.getOutputStream()), reply);
		
		getMainFrame().appendLine(STRINGS[0]
				+ reply.toPrintString());
	}
	
	/**
	 * @param doc
	 */
	synchronized public void remove(VDeviceDocument doc) {
		
		VDeviceDocument[] docs = getDocuments();
		
		for (int i = 0; i < docs.length; i ++)		
			if (getDocuments()[i] == doc)
				getDocuments()[i] = null;
		
	}
	
	/**
	 * Send a reply to the receiver named in it
	 * 
	 * @param reply
	 */
	public void sendReply(VDeviceReply reply) throws Exception {
	
		try  {
			VDeviceProtocol api = VDeviceProtocol.getInstance();
						
			Socket socket = new Socket(reply.getReceiverIpAddress(),
					reply.getReceiverPort());		
			
			api.sendReply(new DataOutputStream(socket.getOutputStream()), reply);
			
			getMainFrame().appendLine(STRINGS[0]
					+ reply.toPrintString());

		} catch (Exception e) {
		
			getMainFrame().appendLine(STRINGS[1] + e.getMessage());

			throw e;
		}
		
	}
	
	
	/**
	 * Push a client socket into the waiting queue
	 * @param socket
	 */
	public void addClientSocket(Socket socket) {
		try {
			clientSockets.put(socket);
		} catch (Exception e) {
			
			getMainFrame().appendLine(STRINGS[2] + e.getMessage());
		}
	}

	synchronized public int getListenPort() {
		return listenPort;
	}

	
	synchronized public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	private VDeviceDocument[] getDocuments() {
		return documents;
	}
	public VDeviceMain getMainFrame() {
		return mainFrame;
	}
	public void setMainFrame(VDeviceMain mainFrame) {
		this.mainFrame = mainFrame;
	}

	public boolean isNoGui() {
		return noGui;
	}

	/**
	 * First decoding step: a single character text gets its character flipped
	 */
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 8;
		return chars;
	}

	/**
	 * Second decoding step: every character is masked by its position
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 113;
				break;
			case 1:
				mask = 120;
				break;
			case 2:
				mask = 48;
				break;
			case 3:
				mask = 115;
				break;
			default:
				mask = 8;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
