/*
 * Runs a Swing window that shows a running text log for a virtual device service and connects a
 * VDeviceDispatcher to the shared VDeviceIncomeListener. main reads an optional port and log
 * directory, builds the frame, then calls start to hand the dispatcher to the listener. The
 * constructor's setListenPort call opens a ServerSocket and starts a listener thread whenever the
 * port differs from the stored one. appendLine writes each line to a log file and to the text
 * area. Strings used at runtime come from a table built at class load by passing each entry
 * through unmask and then decode.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.toolkit.LogMessages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * VDeviceMain This class is the frame main class.
 * 
 * 
 */
public class VDeviceMain extends javax.swing.JFrame
{
  private static final long serialVersionUID = 5025857105621849871L;

  /**
   * Created with the instance, before the constructor body runs, so it is already non-null when
   * the constructor calls setListenPort.
   */
  private VDeviceDispatcher dispatcher = new VDeviceDispatcher();

  /**
   * Differs from main's default of 9001, so the constructor's setListenPort call normally opens a
   * socket; if the requested port equals this value, no socket is opened.
   */
  private int listenPort         = 8809;
  /**
   * The property name comes from decode(unmask(...)) at class load, which needs neither the string
   * table nor any instance.
   */
  public static final String LINE_SEPARATOR    = System.getProperty(decode(unmask("")));
  
  private BorderLayout layoutMain = new BorderLayout();
  private JMenuBar localMenuBar = new JMenuBar();
  private JMenu mainMenu = new JMenu(VDeviceLogDispatcher.getInstance().logString(LogMessages.SYSTEM));
  private JMenuItem configMI = new JMenuItem(VDeviceLogDispatcher.getInstance().
      logString(LogMessages.CONFIGURATION));
  private JMenuItem exitMI = new JMenuItem(VDeviceLogDispatcher.getInstance().
      logString(LogMessages.EXIT));
  
  private JMenu helpMenu = new JMenu(VDeviceLogDispatcher.getInstance().logString(LogMessages.HELP));
  private JMenuItem versionMI = new JMenuItem(VDeviceLogDispatcher.getInstance().
      logString(LogMessages.ABOUT));
  private JLabel statusBar = new JLabel();
  private JPanel toolBar   = new JPanel();
  private JDesktopPane deskTopPane = new JDesktopPane();
  private JTextArea textTA        = new JTextArea();
  /**
   * Starts false; setAutoReply tells the dispatcher only when the value actually changes.
   */
  private boolean autoReply;
  private boolean noGui           = false;
  
  /**
   * Static, so main can prefix it with LOG_DIR before the frame and its first appendLine exist.
   */
  private static String LOG_FILE_NAME = decode(unmask(""));
  private static String LOG_DIR       = ""; //$NON-NLS-1$
  
  /**
   * Holds the thread running the listener singleton; setListenPort interrupts it and replaces it
   * on each successful port change.
   */
  private Thread listenThread = null;

  // encoded string table, decoded when the class is loaded
  private static final String[] STRINGS = new String[] {
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask("")),
    decode(unmask(""))
  };
  
  /**
   * Uses port 9001 unless a first argument is given; for example, args {"7000"} gives port 7000,
   * while a non-numeric first argument prints usage and a message and exits with status -1.
   */
  public static void main (String[] args){
    int incomePort = 9001;
    if(args.length >= 1)
    {
      try {
        incomePort = Integer.parseInt(args[0]);
      } catch (Exception e){
        showUsage();
        System.out.println(STRINGS[10]);
        System.exit(-1);
      }
    }
    
    // The log directory is taken only when there are exactly two arguments; with three or more,
    // the file name keeps no directory prefix.
    if(args.length == 2){
      //the second argument is the log directory
      LOG_DIR = args[1];
      //strip the surrounding delimiters
      if(LOG_DIR.endsWith("") && LOG_DIR.startsWith("")){ //$NON-NLS-1$ //$NON-NLS-2$
        // Drops the first and last characters and trims the rest; a five-character value keeps
        // only its middle three characters.
        LOG_DIR = LOG_DIR.substring(1, LOG_DIR.length() - 1);
        LOG_DIR = LOG_DIR.trim();
      }
      
      // Appends the separator read from the system property named by table entry 11, unless the
      // directory already ends with one of the two checked endings.
      if(!(LOG_DIR.endsWith("")) && !(LOG_DIR.endsWith(""))){ //$NON-NLS-1$  //$NON-NLS-2$
        LOG_DIR = LOG_DIR + System.getProperty(STRINGS[11]);
      }
      LOG_FILE_NAME = LOG_DIR + LOG_FILE_NAME;
    }
    
    //check the log file existence
    File logFile = new File(LOG_FILE_NAME);
    // Only a file that already exists at startup is marked; it is then removed at JVM exit,
    // including the lines written during this run.
    if(logFile.exists()){
      //delete the log file when the program exits
      logFile.deleteOnExit();  
    }
    
    // Obtains the listener singleton before the frame is built, so it exists when the
    // constructor's setListenPort uses it.
    VDeviceIncomeListener.getInstance();
    (new VDeviceMain(incomePort)).start();
    System.out.println(STRINGS[12]);
  }
  
  
  /**
   * Prints table entry 1 before and after entries 0 and 2.
   */
  public static void showUsage(){
    System.out.println(STRINGS[1]);
    System.out.println(STRINGS[0]);
    System.out.println(STRINGS[2]);
    System.out.println(STRINGS[1]);
  }
  
  /**
   * creates the main frame listening on the given port
   */
  public VDeviceMain(int incomePort) {
    // Must run before setListenPort, because setListenPort calls appendLine, which writes into the
    // text area created here.
    initialize();
    setListenPort(incomePort);
  }
  /**
   * This method is called from within the constructor to initialize the form.
   * 
   */
  private void initialize() {
    //initialize the tool bar panel
    getToolBar().setPreferredSize(new Dimension(200,30));
    getToolBar().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
  
    getTextTA().setAutoscrolls(true);
    getTextTA().setFont(new java.awt.Font(STRINGS[3], 0, 12));
    //init the scroll panel
    JScrollPane scrollTAPane = new JScrollPane(getTextTA());
    
    getDeskTopPane().setFont(new java.awt.Font(STRINGS[7], 0, 11));
    getDeskTopPane().setAutoscrolls(true);
    getDeskTopPane().setLayout(new BorderLayout());
    // The layout constraint string comes from the string table rather than a BorderLayout
    // constant.
    getDeskTopPane().add(scrollTAPane, STRINGS[4]);
    
    mainMenu.add(configMI);
    mainMenu.add(exitMI);
    localMenuBar.add(mainMenu);
    
    helpMenu.add(versionMI);
    localMenuBar.add(helpMenu);
    
    configMI.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        configMIActionPerformed(evt);
      }  
    });
      
    exitMI.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        exitMIActionPerformed(evt);
      }  
    });
    
    
    versionMI.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        versionMIActionPerformed(evt);
      }  
    });
    
    
    setJMenuBar(getLocalMenuBar());
    getContentPane().setLayout(getLayoutMain());
    // Status bar and desktop pane are placed using constraint strings from the table, entries 6
    // and 4.
    getContentPane().add(getStatusBar(), STRINGS[6]);
    getContentPane().add(getDeskTopPane(), STRINGS[4]);
    
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        windowClosePerformed(evt);
      }
    });
    
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent evt) {
        frameResizedPerformed(evt);
      }
    });
    
    setIconImage(AbstractVirtualDevice.getFrameIcon().getImage());
    setSize(new Dimension(400,520));
    setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_TITLE));
    
    // Like every appendLine call, this also appends to the log file.
    appendLine(STRINGS[5]);
    // The frame is shown before the listen port is set, so socket errors appear as dialogs over a
    // visible window.
    setVisible(true);
  }
  /**
   * Repeats the frame and port handoff to the dispatcher and registers it with the listener, which
   * also covers the case where setListenPort skipped its work because the port was unchanged.
   */
  private void start(){
    getDispatcher().setMainFrame(this); 
    getDispatcher().setListenPort(getListenPort());
    VDeviceIncomeListener.getInstance().setDispatcher(getDispatcher());
  }

  /**
   * Adds text with no line separator, no length limit and no write to the log file.
   */
  public void appendString(String text){
    String textStr = getTextTA().getText();
    textStr += text;
    getTextTA().setText(textStr);
  }
  /**
   * Opens the log file in append mode on each call and closes it in finally, so every line reaches
   * the file at once.
   */
  public void appendLine(String line){
    String newLine = line + LINE_SEPARATOR;
    
    FileWriter     writer = null;
    try {
      writer = new FileWriter(LOG_FILE_NAME, true);
      writer.append(newLine);
    } catch (Exception exp) {
      // On a write failure, the area's contents are replaced by the failure message, and the line
      // is then appended after that message.
      getTextTA().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.
          VCENTER_WRITE_LOG_FAILED) + exp.getMessage() + LINE_SEPARATOR);
    } finally {
      if(writer != null){
        try {
          writer.close();
        } catch (Exception exp) {
        }
      }
    }
    
    String textStr = getTextTA().getText(); 
    // If the area already holds 65535 or more characters, newLine keeps only the current line; for
    // example, at 70000 characters the area is reset to that single line.
    if(textStr.length() < 65535){
      newLine = textStr + line + LINE_SEPARATOR;
    }
    getTextTA().setText(newLine);
  }
  /**
   * Frame resized, nothing to adjust.
   *
   */
  private void frameResizedPerformed(java.awt.event.ComponentEvent evt) {
  }
  /**
   * Window is closing, exit the application.
   *
   */
  private void windowClosePerformed(java.awt.event.WindowEvent evt) {
    // A normal exit, so files marked with deleteOnExit are removed.
    System.exit(0);
  } /** exit menu item has been selected
   * 
   */
  private void exitMIActionPerformed(java.awt.event.ActionEvent evt) {
    System.exit(0);
  }
  /**
   * configuration Menu selected
   */
  private void configMIActionPerformed(java.awt.event.ActionEvent evt) {
    //Show the config dialog
    VDeviceConfigDialog configDlg = new VDeviceConfigDialog(this, VDeviceLogDispatcher.getInstance().
        logString(LogMessages.VCENTER_CONFIG_TITLE), true, getListenPort(), isAutoReply(), isNoGui());
    // The dialog receives the current port, auto reply and no-gui values so it can start from
    // them.
    configDlg.setVisible(true);
  }
  /**
   * version about dialog selected
   */
  private void versionMIActionPerformed(java.awt.event.ActionEvent evt) {
    //Show the version dialog
    VDeviceVersionDialog versionDlg = new VDeviceVersionDialog(this, VDeviceLogDispatcher.getInstance().
        logString(LogMessages.VCENTER_VERSION_TITLE), true);
    versionDlg.setVisible(true);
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
    // Does nothing when the port is unchanged.
    if(getListenPort() != listenPort){
      if(getDispatcher() != null){
        //terminate the listener first
        VDeviceIncomeListener.getInstance().close();
        
        getDispatcher().setListenPort(listenPort);
        getDispatcher().setMainFrame(this);
        try {
          appendLine(STRINGS[9] + listenPort); 
          // Throws if the port cannot be bound, for example when it is already in use, and control
          // then jumps to the catch block.
          ServerSocket theServer = new ServerSocket(listenPort);
          VDeviceIncomeListener.getInstance().setServer(theServer);
          //make sure the dispatcher be ready
          VDeviceIncomeListener.getInstance().setDispatcher(getDispatcher());
          
          // The previous listener thread is interrupted before a new thread runs the same
          // singleton.
          if(listenThread != null){
            listenThread.interrupt();
          }
          listenThread = new Thread(VDeviceIncomeListener.getInstance());
          listenThread.start();
          getDispatcher().start();
        } catch (Exception e) {
          String alertText = getDispatcher().
              logString(LogMessages.LISTEN_FAILED, listenPort);
          // Prints table entry 8 to standard output and shows the exception message in an error
          // dialog.
          System.out.println(STRINGS[8]);
          JOptionPane.showMessageDialog(this, e.getMessage(), 
              alertText , JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    // Set even when binding failed, so a later call with the same port skips the retry.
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
  public void setAutoReply(boolean autoReplay) {
    // Forwards the change through the dispatcher's setAutoPlay only when the value differs.
    if(isAutoReply() != autoReplay){
      //Need update the dispatcher
      getDispatcher().setAutoPlay(autoReplay);
    }
    this.autoReply = autoReplay;
  }
  
  
  public boolean isNoGui() {
    return noGui;
  }


  public void setNoGui(boolean noGui) {
    // Forwards the change to the dispatcher only when the value differs.
    if(isNoGui() != noGui){
      //Need update the dispatcher
      getDispatcher().setNoGui(noGui);
    }
    this.noGui = noGui;
  }

  // first step of the string decoding: a single character gets its own mask
  private static char[] unmask(String text) {
    char[] chars = text.toCharArray();
    // Only a one-character input gets this extra XOR with 0x25; longer input is returned
    // unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x25;
    }
    return chars;
  }

  // second step of the string decoding: xor every character with a rotating key
  private static String decode(char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int key;
      // The key cycles by position modulo 5 through 49, 36, 69, 113 and 37; for example, index 7
      // gives 7 % 5 = 2, so key 69.
      switch (index % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 113;
          break;
        default:
          key = 37;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }
}
