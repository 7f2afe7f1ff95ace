/*
 * Keeps a Swing desktop of internal frames in step with a DesktopModel, holding one frame per file
 * in fileToFrame and mapping each file's document back to its file in docToFile. Model events from
 * DesktopListener create, destroy, retitle and select frames. User actions on frames, and edits to
 * documents, go to the DesktopController rather than changing the model directly. New frames
 * either reuse positions freed by closed frames or follow a cascade that wraps inside the
 * viewport, and tile lays frames out in a grid sized to the viewport.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.Document;

/**
 * Displays the contents of a <code>DesktopModel</code>.  The actual workings
 * of the desktop are provided by <code>JDesktopPane</code> and 
 * <code>JInternalFrame</code>.
 */
public class DesktopView extends JPanel
{
    private static final long serialVersionUID = 6776848153469785491L;

    //masked string constants
    private static final String[] STRINGS = {
	decode(prepare("")),
	decode(prepare("")),
	decode(prepare(""))
    };

    private DesktopModel dt;
    private ConfigModel cfg;
    private DesktopController dtCtrl;
    private JFrame parent;
    /**
     * Holds exactly the files that currently have a frame; when it becomes empty, the next
     * createFrame resets the cascade and the freed positions.
     */
    private Hashtable<DesktopFile, DesktopIFrame> fileToFrame;
    /**
     * Lets DocListener map a changed document back to its file, since DocumentEvent only carries
     * the document.
     */
    private Hashtable<Document, DesktopFile> docToFile;
    private FrameListener frameListener;
    private DocListener docListener;
    private JDesktopPane dtPane;
    private JScrollPane scrollPane;
    /**
     * Positions freed by destroyed frames, reused oldest first by createFrame before the cascade
     * advances.
     */
    private List<Position> positions = new ArrayList<Position>();
    /**
     * Next cascade location, advanced by the frame delta after each new frame and wrapped by the
     * viewport size.
     */
    private int newX, newY;

    public DesktopView(DesktopModel dt, ConfigModel cfg, 
	WorkspaceModel wsModel, DesktopController dtCtrl, JFrame parent)
	throws IOException
    {
	super(new BorderLayout());

	Validator.nonnull(dt);
	Validator.nonnull(cfg);
	Validator.nonnull(wsModel);
	Validator.nonnull(dtCtrl);
	Validator.nonnull(parent);

	this.dt = dt;
	this.cfg = cfg;
	this.dtCtrl = dtCtrl;
	this.parent = parent;
	fileToFrame = new Hashtable<DesktopFile, DesktopIFrame>();
	docToFile = new Hashtable<Document, DesktopFile>();
	frameListener = new FrameListener(this);
	docListener = new DocListener(this);

	// Listeners are registered before the existing files get frames, and the shared frame and
	// document listeners must exist before createFrame runs.
	dt.addSelectableListListener(new DesktopListener());
	wsModel.getTreeModel().addTreeModelListener(new TreeListener(this));
	dtPane = new JDesktopPane();
	scrollPane = new JScrollPane(dtPane);
	add(scrollPane, STRINGS[2]);

	newX = newY = 0;

	//create frames for existing model
	for (Enumeration<DesktopFile> i = dt.getFiles(); i.hasMoreElements(); )
	{
	    createFrame(i.nextElement());
	}
    }

    /**
     * Throws IllegalArgumentException, with the file's name in the message, when the file has no
     * frame.
     */
    public DesktopIFrame getInternalFrame(DesktopFile file)
    {
	Validator.nonnull(file);
	
	DesktopIFrame vf = fileToFrame.get(file);
	
	if (vf == null)
	{
	    throw StandardExceptions.newInstance(IllegalArgumentException.class,
		STRINGS[0], file.getName());
	}
	
	return vf;
    }
    
    public void tile()
    {
	// For 5 files this gives ceil(sqrt(5)) = 3 columns and ceil(5 / 3.0) = 2 rows, leaving one
	// grid cell empty; with no files both are 0 and tile returns at once.
	int numCols = (int)Math.ceil(Math.sqrt(dt.getNumFiles()));
	int numRows = (int)Math.ceil((float)dt.getNumFiles()/numCols);
	tile(numCols, numRows);
    }

    public void tileHorizontally()
    {
	tile(1, dt.getNumFiles());
    }

    public void tileVertically()
    {
	tile(dt.getNumFiles(), 1);
    }

    /**
     * Only DesktopScriptFile is supported; any other type throws IllegalArgumentException before
     * any map or listener is touched, so a rejected file leaves no partial state.
     */
    private DesktopIFrame createFrame(DesktopFile file) throws IOException
    {
	DesktopIFrame vf = null;

	if (file instanceof DesktopScriptFile)
	{
	    vf = new ScriptIFrame((DesktopScriptFile)file, cfg);
	}
	else
	{
	    throw StandardExceptions.newInstance(IllegalArgumentException.class,
		STRINGS[1], file.getClass().toString());
	}

	//no frames left: restart the cascade and forget the old positions
	if (fileToFrame.size() == 0)
	{
	    newX = newY = 0;
	    getPositions().clear();
	}

	fileToFrame.put(file, vf);
	docToFile.put(file.getDoc(), file);
	vf.addInternalFrameListener(frameListener);
	vf.addComponentListener(frameListener);
	file.getDoc().addDocumentListener(docListener);
	dtPane.add(vf);
	vf.setSize(Settings.getDesktopFrameSize());
	Dimension dim = scrollPane.getViewport().getExtentSize();

	// Freed positions take priority, so a frame opened after another was closed fills its old
	// spot.
	if (getPositions().size() > 0)
	{
	    Position p = getPositions().remove(0);
	    vf.setLocation(p.getXPos(), p.getYPos());
	    vf.setPosition(p);
	}
	else
	{
	    //the viewport has no extent before it is laid out
	    if (dim.width > 0)
	    {
		// Wraps the cascade: with a delta width of 20 and a viewport 100 wide, the sixth frame's x
		// of 100 becomes 0.
		newX %= dim.width;
	    }
	    if (dim.height > 0)
	    {
		newY %= dim.height;
	    }
	    vf.setLocation(newX, newY);
	    Position p = new Position(newX, newY);
	    vf.setPosition(p);
	    newX += Settings.getDesktopFrameDelta().width;
	    newY += Settings.getDesktopFrameDelta().height;
	}
	
	// Closing is left to the controller through internalFrameClosing; the frame is only disposed
	// once the model reports the file removed.
	vf.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	vf.setVisible(true);

	return vf;
    }

    /**
     * Removes the listeners before dispose so events fired while the frame is disposed no longer
     * reach the controller, and saves its position for the next new frame.
     */
    private void destroyFrame(DesktopIFrame frame)
    {
	try 
	{
	    docToFile.remove(frame.getFile().getDoc());
	    fileToFrame.remove(frame.getFile());
	    frame.getFile().getDoc().removeDocumentListener(docListener);
	    frame.removeInternalFrameListener(frameListener);
	    frame.removeComponentListener(frameListener);
	    getPositions().add(frame.getPosition());
	    frame.dispose();
	} 
	catch (IOException e) 
	{
	    // getDoc may throw IOException here; it is rethrown unchecked carrying only the message.
	    throw new RuntimeException(e.getMessage());
	}
    }

    private void tile(int numCols, int numRows)
    {
	//nothing to tile
	if (numCols <= 0 || numRows <= 0)
	{
	    return;
	}

	Dimension dim = scrollPane.getViewport().getExtentSize();
	// Cells are shrunk to fit the viewport but never below the minimum tile size, so many files
	// can make the grid larger than the visible area and the scroll pane lets it be scrolled.
	int colWidth = dim.width / numCols;

	if (colWidth < Settings.getMinTileSize().width)
	{
	    colWidth = Settings.getMinTileSize().width;
	}

	int rowHeight = dim.height / numRows;

	if (rowHeight < Settings.getMinTileSize().height)
	{
	    rowHeight = Settings.getMinTileSize().height;
	}

	int col = 0, row = 0;

	// Frames are placed in the model's file order, filling each row left to right before moving
	// down.
	for (Enumeration<DesktopFile> i = dt.getFiles(); i.hasMoreElements(); )
	{
	    DesktopIFrame vf = fileToFrame.get(i.nextElement());
	    vf.setBounds(col * colWidth, row * rowHeight, colWidth, rowHeight);
	    col++;

	    if (col >= numCols)
	    {
		col = 0;
		row++;
	    }
	}

	//may have gaps at bottom or right depending on frame width
	//resize so no gaps are present
	dtPane.setSize(colWidth * numCols, rowHeight * numRows);
    }

    private void setSelected(JInternalFrame frame, boolean selected)
    {
	try
	{
	    frame.setSelected(selected);
	}
	catch (PropertyVetoException e)
	{
	    //a vetoed selection change is ignored
	}
    }
    
    class DesktopListener implements SelectableListListener<DesktopFile>
    {
	public void itemAdded(SelectableListEvent<DesktopFile> e)
	{
	    try 
	    {
		createFrame(e.getItem());
	    }
	    catch (IOException ie) 
	    {
		// A frame that cannot be built is reported and its file is closed through the controller,
		// so the model does not keep a file without a frame.
		ErrorHandler.nonfatalInform(parent, ie);
		dtCtrl.close(e.getItem());
	    }
	}

	public void itemRemoved(SelectableListEvent<DesktopFile> e)
	{
	    DesktopIFrame frame = fileToFrame.get(e.getItem());

	    //if the removed frame was selected and other files remain,
	    //select the topmost remaining frame instead
	    if (frame.isSelected() && dt.getNumFiles() > 0)
	    {
		destroyFrame(frame);

		// The first frame in the highest layer is taken as the new selection, and the controller
		// is asked to select its file so the model and the frames agree.
		DesktopIFrame newSelected = (DesktopIFrame)(dtPane.getAllFramesInLayer(dtPane.highestLayer())[0]); 
		
		dtCtrl.select(newSelected.getFile());
		
		return;
	    }
	    
	    destroyFrame(frame);
	}

	public void itemChanged(SelectableListEvent<DesktopFile> e)
	{
	    //listen to the document only while the file is not outdated
	    try 
	    {
		DesktopFile file = e.getItem();
		// Removing first keeps the document listener registered at most once even when the file
		// was already being listened to.
		file.getDoc().removeDocumentListener(docListener);
		if (!file.isOutdated())
		{
		    file.getDoc().addDocumentListener(docListener);
		}
		DesktopIFrame frame = fileToFrame.get(file);
		frame.updateTitle();
	    } 
	    catch (IOException e1) 
	    {
		throw new RuntimeException(e1.getMessage());
	    }
	}

	public void itemSelected(SelectableListEvent<DesktopFile> e)
	{
	    JInternalFrame vf = fileToFrame.get(e.getItem());
	    setSelected(vf, true);
	}

	public void selectionCleared(SelectableListEvent<DesktopFile> e)
	{
	    JInternalFrame vf = fileToFrame.get(e.getItem());
	    setSelected(vf, false);
	}
    }

    static class DocListener implements DocumentListener
    {
        final DesktopView view;

        /**
         * The listener classes are static and reach the view through this field, so one instance
         * can be shared by every frame or document.
         */
        private DocListener(DesktopView view)
        {
            super();
            this.view = view;
        }

	public void changedUpdate(DocumentEvent e){}

	/**
	 * Any insertion or removal marks the file outdated; once itemChanged sees it outdated the
	 * listener is dropped, so later edits do not repeat the call. Attribute-only changes in
	 * changedUpdate are ignored.
	 */
	public void insertUpdate(DocumentEvent e)
	{
	    DesktopFile dtFile = view.docToFile.get(e.getDocument());
	    view.dtCtrl.setOutdated(dtFile, true);
	}

	public void removeUpdate(DocumentEvent e)
	{
	    DesktopFile dtFile = view.docToFile.get(e.getDocument());
	    view.dtCtrl.setOutdated(dtFile, true);
	}
    }

    static class FrameListener extends InternalFrameAdapter implements ComponentListener
    {
        final DesktopView view;

        private FrameListener(DesktopView view)
        {
            super();
            this.view = view;
        }

        /**
         * Activation by the user is turned into a model selection through the controller, which in
         * turn reaches itemSelected.
         */
        public void internalFrameActivated(InternalFrameEvent e)
        {
            view.dtCtrl.select(((DesktopIFrame)e.getInternalFrame()).getFile());
            e.getInternalFrame().requestFocus();
        }
        
        public void internalFrameDeactivated(InternalFrameEvent e)
        {
            view.dtCtrl.clearSelection();
        }

        public void internalFrameClosing(InternalFrameEvent e)
        {
            view.dtCtrl.close(((DesktopIFrame)e.getInternalFrame()).getFile());
        }

        public void componentHidden(ComponentEvent e){}
        
        public void componentMoved(ComponentEvent e){}
        
        public void componentShown(ComponentEvent e){}
        
        public void componentResized(ComponentEvent e)
        {
            DesktopFile selectedFile = null;
            try
            {
                // IllegalStateException from getSelection is taken to mean no file is selected.
                selectedFile = view.dt.getSelection();
            }
            catch(IllegalStateException ex)
            {
                selectedFile = null;
            }
            //apply the maximized state of the resized frame to all frames
            JInternalFrame resizedFrame = (JInternalFrame)e.getComponent();
            JInternalFrame allFrames[] = view.dtPane.getAllFrames();
            int index = 0;
            for(int count = allFrames.length; index < count; index++)
            {
                JInternalFrame frame = allFrames[index];
                //temporarily remove this listener so the change does not trigger it again
                frame.removeComponentListener(this);
                try
                {
                    // Every frame, the resized one included, copies the resized frame's maximized
                    // state, so maximizing or restoring one frame does the same to all; a vetoed
                    // change leaves that frame as it was.
                    frame.setMaximum(resizedFrame.isMaximum());
                }
                catch(PropertyVetoException vetoException)
                {
                }
                frame.addComponentListener(this);
            }

            //reselect the previously selected file
            if(selectedFile != null)
            {
                // Selecting again through the model keeps the same file selected after the frames
                // change state.
                view.dt.select(selectedFile);
            }
        }
    }

    static class TreeListener implements TreeModelListener
    {
        final DesktopView view;

        private TreeListener(DesktopView view)
        {
            super();
            this.view = view;
        }

	public void treeNodesChanged(TreeModelEvent e)
	{
	    // Any change to workspace tree nodes refreshes every frame's title, since a frame's title
	    // may depend on the workspace.
	    for (Enumeration<DesktopIFrame> i = view.fileToFrame.elements(); i.hasMoreElements(); )
	    {
		i.nextElement().updateTitle();
	    }
	}

	//structural changes are not reflected here
	public void treeNodesInserted(TreeModelEvent e){}
	public void treeNodesRemoved(TreeModelEvent e){}
	public void treeStructureChanged(TreeModelEvent e){}
    }

    private List<Position> getPositions()
    {
        return positions;
    }

    private static char[] prepare(String s)
    {
	char[] chars = s.toCharArray();
	if (chars.length < 2)
	{
	    chars[0] ^= 0x4e;
	}
	return chars;
    }

    /**
     * XORs each character with a mask chosen by its index modulo 5, cycling through five fixed
     * values, and returns the interned result; the array is changed in place.
     */
    private static String decode(char[] chars)
    {
	for (int i = 0; i < chars.length; i++)
	{
	    int mask;
	    switch (i % 5)
	    {
		case 0:
		    mask = 103;
		    break;
		case 1:
		    mask = 10;
		    break;
		case 2:
		    mask = 11;
		    break;
		case 3:
		    mask = 5;
		    break;
		default:
		    mask = 78;
		    break;
	    }
	    chars[i] = (char)(chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
}
