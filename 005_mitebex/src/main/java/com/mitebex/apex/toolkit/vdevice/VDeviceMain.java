/*
 * A Swing window that shows a running log in a text area and appends every logged line to a log
 * file. It also owns the port on which the shared VDeviceIncomeListener accepts connections. main
 * reads an optional port and log directory, then builds the frame; the constructor lays out the
 * GUI and then calls setListenPort, which opens the socket and starts the listener thread and the
 * dispatcher. start() then binds the frame, port and dispatcher together. The port, auto-reply and
 * no-GUI setters pass a value to the VDeviceDispatcher only when it differs from the stored one.
 * Display strings come from a static table filled in the static initializer.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.toolkit.LogMessages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 
 * <p>Title: VDeviceMain</p>
 * <p>Description: GUI.</p>
 *
 */
public class VDeviceMain extends JFrame {

	private static final long serialVersionUID = 5025857105621849871L;
	private VDeviceDispatcher dispatcher = new VDeviceDispatcher();
	/**
	 * setListenPort only acts when the port differs from this value, so constructing the frame
	 * with 8809 skips all socket setup.
	 */
	private int listenPort =  8809;
	public static final String LINE_SEPARATOR;

	private BorderLayout layoutMain = new BorderLayout();
    private JMenuBar localMenuBar = new JMenuBar();
    private JMenu mainMenu = new JMenu(VDeviceLogDispatcher.getInstance().logString(LogMessages.SYSTEM));
    private JMenuItem configMI = new JMenuItem(VDeviceLogDispatcher.getInstance().logString(LogMessages.CONFIGURATION));
    private JMenuItem exitMI = new JMenuItem(VDeviceLogDispatcher.getInstance().logString(LogMessages.EXIT));
    private JMenu helpMenu  = new JMenu(VDeviceLogDispatcher.getInstance().logString(LogMessages.HELP));
	private JMenuItem versionMI = new JMenuItem(VDeviceLogDispatcher.getInstance().logString(LogMessages.ABOUT));
	private JLabel statusBar = new JLabel();;
    private JPanel toolBar = new JPanel();
    private JDesktopPane deskTopPane = new JDesktopPane();
    private JTextArea textTA = new JTextArea();
    private boolean autoReply;
    private boolean noGui;
    /**
     * Holds the bare file name until main prefixes it with a directory; appendLine writes to
     * whatever path it holds at the time of the call.
     */
    private static String LOG_FILE_NAME = charsToXorString(stringToXorChars(""));
    private static String LOG_DIR = "";
    private Thread listenThread;
    private static final String[] STRINGS;
    
    public static void main(String[] arg) {
    	
    	// With no arguments this port is used, not the field's initial value.
    	int listenPort = 9001;
    	if (arg.length >= 1) {
    		try {
    			// A non-numeric first argument prints the usage text and a message, then exits
    			// with status -1.
    			listenPort =  Integer.parseInt(arg[0]);
    		} catch (Exception ex) {
        		showUsage();
        		System.out.println(STRINGS[11]);
        		System.exit(-1);
    		}
    	}
    	
    	// The log directory is taken only when exactly two arguments are given.
    	if (arg.length == VDeviceConstants.TWO) {
    		LOG_DIR = arg[1];
    		
         	if (LOG_DIR.endsWith("") && LOG_DIR.startsWith("")) {
         		// Drops the first and last characters, then trims, so a directory value of six
         		// characters keeps its middle four before trimming.
         		LOG_DIR = LOG_DIR.substring(1, LOG_DIR.length() - 1);
         		LOG_DIR = LOG_DIR.trim();
        	}
         	if (LOG_DIR.endsWith("") || LOG_DIR.endsWith("")) LOG_FILE_NAME = LOG_DIR + LOG_FILE_NAME;
         	else {
         		// The value of a system property named by STRINGS[10] is placed between the
         		// directory and the file name.
         		LOG_FILE_NAME = LOG_DIR + System.getProperty(STRINGS[10]) + LOG_FILE_NAME;
         	}
    	}
    	File file = new File(LOG_FILE_NAME);
    	if (file.exists()) {
    		// Only a file that already exists now is scheduled for deletion at exit; a file first
    		// created later by appendLine is not.
    		file.deleteOnExit();
    	}
    	// Creates the listener singleton before the frame, because the constructor's setListenPort
    	// closes and configures it.
    	VDeviceIncomeListener.getInstance();
    	VDeviceMain vDeviceMain = new VDeviceMain(listenPort);
    	// Runs after the constructor, so the dispatcher gets the frame and port even when
    	// setListenPort skipped or failed its socket setup.
    	vDeviceMain.start();
    	System.out.println(STRINGS[12]);
    }
    public static void showUsage() {
    	System.out.println(STRINGS[8]);
    	System.out.println(STRINGS[7]);
    	System.out.println(STRINGS[9]);
    	System.out.println(STRINGS[8]);
    }
    public VDeviceMain(int listenPort) {
    	super();
		// The GUI must exist first, because setListenPort logs through appendLine and uses this
		// frame as the parent of its error dialog.
		initialize();
		this.setListenPort(listenPort);
	}
    private void initialize() {
		
		getToolBar().setPreferredSize(new Dimension(200, 30));
		getToolBar().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    getTextTA().setAutoscrolls(true);
		getTextTA().setFont(new Font(STRINGS[4], Font.PLAIN, 12));
		JScrollPane scrollPane = new JScrollPane(getTextTA());
        getDeskTopPane().setFont(new Font(STRINGS[1], Font.PLAIN, 11));
        getDeskTopPane().setAutoscrolls(true);
        getDeskTopPane().setLayout(new BorderLayout());
        getDeskTopPane().add(scrollPane, STRINGS[3]);
        
        mainMenu.add(configMI);
        mainMenu.add(exitMI);
        localMenuBar.add(mainMenu);
        
        helpMenu.add(versionMI);
        localMenuBar.add(helpMenu);
        
        configMI.addActionListener(new java.awt.event.ActionListener() {
        	@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
                configMIActionPerformed(e);
            }
        });

        exitMI.addActionListener(new java.awt.event.ActionListener() {
        	@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
                exitMIActionPerformed(e);
            }
        });

        versionMI.addActionListener(new java.awt.event.ActionListener() {
        	@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
                versionMIActionPerformed(e);
            }
        });

        setJMenuBar(getLocalMenuBar());
        getContentPane().setLayout(getLayoutMain());
        getContentPane().add(getStatusBar(), STRINGS[0]);
        getContentPane().add(getDeskTopPane(), STRINGS[3]);
        
        addWindowListener(new java.awt.event.WindowAdapter() {
        	@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
        		windowClosePerformed(e);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
        	@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
            	frameResizedPerformed(e);
            }
        });

        setIconImage(AbstractVirtualDevice.getFrameIcon().getImage());
        setSize(new Dimension(400, 520));
        setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_TITLE));
        // Goes to both the log file and the text area before the window is shown.
        this.appendLine(STRINGS[2]);
        setVisible(true);
    }
    private void start(){
    	// Repeats the wiring that a successful setListenPort already did, so it also holds when
    	// that setup did not run.
    	this.getDispatcher().setMainFrame(this);
    	this.getDispatcher().setListenPort(getListenPort());
    	VDeviceIncomeListener.getInstance().setDispatcher(this.getDispatcher());
    }
    public void appendString(String str) {
    	// The whole text is read and set again, so each call costs time in proportion to the text
    	// already shown; nothing is written to the log file.
    	String data = getTextTA().getText();
		data += str;
		getTextTA().setText(data);
    }
    public void appendLine(String str) {
    	String data = (str+VDeviceMain.LINE_SEPARATOR);
    	FileWriter writer = null;
    	try {
    		// Opens in append mode and closes the file on every call, so each line is on disk once
    		// the call returns.
    		writer = new FileWriter(LOG_FILE_NAME, true);
    		writer.append(data);
		} catch (Exception e) {
			// On a write failure the area is replaced by the error text; the steps below then add
			// the new line after it, because that short text is under the limit.
			getTextTA().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_WRITE_LOG_FAILED)+e.getMessage()+VDeviceMain.LINE_SEPARATOR);	
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		// Once the text area is full, it restarts with only the new line
		String text = getTextTA().getText();
		if (text.length() < VDeviceConstants.MAX_UNSIGNED_SHORT) {
			data = (text+str+VDeviceMain.LINE_SEPARATOR);
		} 
		getTextTA().setText(data);
	}

	private void frameResizedPerformed(java.awt.event.ComponentEvent e) {

	}

	private void windowClosePerformed(WindowEvent e) {
		// Exiting the JVM also runs the deletion scheduled in main.
		System.exit(0);
	}
	
	private void exitMIActionPerformed(ActionEvent e) {
		System.exit(0);
	}

	private void configMIActionPerformed(ActionEvent e) {
		// The dialog receives the current port and the auto-reply and no-GUI flags as its starting
		// values.
		VDeviceConfigDialog cfgDlg = new VDeviceConfigDialog(this, VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_CONFIG_TITLE), true, this.getListenPort(), this.isAutoReply(), this.isNoGui());
		cfgDlg.setVisible(true);
	}

	private void versionMIActionPerformed(ActionEvent e) {
		VDeviceVersionDialog abtDlg = new VDeviceVersionDialog(this, VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_VERSION_TITLE), true);
        abtDlg.setVisible(true);
	}

	private BorderLayout getLayoutMain() {
		return layoutMain;
	}

	private JMenuBar getLocalMenuBar() {
		return localMenuBar;
	}

	private JLabel getStatusBar() {
		return statusBar;
	}
	
	private JPanel getToolBar() {
		return toolBar;
	}

	private VDeviceDispatcher getDispatcher() {
		return dispatcher;
	}

	public int getListenPort() {
		return listenPort;
	}
	public void setListenPort(int listenPort) {
		// The dispatcher field is set when the object is built, so in practice only a change of
		// port lets this run.
		if (this.getListenPort() != listenPort && this.getDispatcher() != null) {
			// The old listener is closed before a new ServerSocket is bound.
			VDeviceIncomeListener.getInstance().close();
			this.getDispatcher().setListenPort(listenPort);
			this.getDispatcher().setMainFrame(this);
			try {
				this.appendLine(STRINGS[6]+listenPort);
				ServerSocket server = new ServerSocket(listenPort);
				VDeviceIncomeListener.getInstance().setServer(server);
				VDeviceIncomeListener.getInstance().setDispatcher(this.getDispatcher());
				// The old thread is interrupted before it is replaced, so only the newest thread
				// is kept in listenThread.
				if (this.listenThread != null) {
        			this.listenThread.interrupt();
        		}
        		this.listenThread = new Thread(VDeviceIncomeListener.getInstance());
        		listenThread.start();
				// The dispatcher is started again after every successful port change.
				this.getDispatcher().start();
			} catch (Exception e) {
				String error = e.getMessage();
				String errorTile = this.getDispatcher().logString(LogMessages.LISTEN_FAILED, listenPort);
				System.out.println(STRINGS[5]);
				// Any failure, such as the port being in use, prints a message to the console and
				// shows a modal error dialog naming the port.
				JOptionPane.showMessageDialog(this, error, errorTile, JOptionPane.ERROR_MESSAGE);
			}
        }
		// Stored even when opening the socket failed, so a second call with the same port does
		// nothing.
		this.listenPort = listenPort;
	}

	private JDesktopPane getDeskTopPane() {
		return deskTopPane;
	}
	private JTextArea getTextTA() {
		return textTA;
	}
	public boolean isAutoReply() {
		return autoReply;
	}
	public void setAutoReply(boolean autoReply) {
		// autoReply starts false, so setAutoReply(false) never reaches the dispatcher; only a real
		// change is forwarded.
		if (this.isAutoReply() != autoReply) this.getDispatcher().setAutoPlay(autoReply);
		this.autoReply = autoReply;
	}
	public boolean isNoGui() {
		return noGui;
	}
	public void setNoGui(boolean noGui) {
		// Same rule as setAutoReply: the dispatcher is told only when the flag changes.
		if (this.isNoGui() != noGui) this.getDispatcher().setNoGui(noGui);
		this.noGui = noGui;
	}
    static {
		// Encoded text table, decoded at class load
		STRINGS = new String[] {
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars("")),
				charsToXorString(stringToXorChars(""))
		};
		// Set here exactly once, since the field is final; appendLine ends every line with it.
		LINE_SEPARATOR = System.getProperty(charsToXorString(stringToXorChars("")));
	} 
	// Single-character texts carry an extra XOR layer
	private static char[] stringToXorChars(String text){
		    
         // toCharArray gives a new array, so changing it in place leaves the caller's String
         // unchanged.
         char[] chars = text.toCharArray();
		    
         // The loop runs only for arrays shorter than two characters; longer arrays come back
         // unchanged.
         for(int i = 0; chars.length >= 2 ? false : i < chars.length ? true : false; i++){
		      
             // With charsToXorString applying 30 at index 0, a single character ends up changed by
             // 30 XOR 10, which is 20.
             chars[i] ^= 10;
		   }
		    
         return chars;
	} 
	// XOR every character with a repeating five-value key
	private static String charsToXorString(char[] chars){
		   
        for (int i = 0; i < chars.length; i++){
		    
            // The key depends only on position: index 0 uses 30, 1 uses 93, 2 uses 53, 3 uses 50,
            // 4 uses 10, and index 5 starts again at 30.
            chars[i] ^= (char) ((i % 5) == 4 ? 10 :
		                       (i % 5) == 3 ? 50 :
		                       (i % 5) == 2 ? 53 :
		                       (i % 5) == 1 ? 93 : 30);
		   }
		    
        // The array is changed in place; intern returns the shared canonical instance of the
        // result.
        return new String(chars).intern();
	} 
}
