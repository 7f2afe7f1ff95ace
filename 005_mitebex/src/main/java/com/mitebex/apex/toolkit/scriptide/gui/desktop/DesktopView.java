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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.Document;

/**
 * The view for displaying desktop contents onscreen.
 * 
 */
public class DesktopView extends JPanel {

    private static final long serialVersionUID = 6776848153469785491L;

    private List<Position> positions = new ArrayList<Position>();

    private DesktopModel dt;
    private ConfigModel cfg;
    private DesktopController dtCtrl;

    private JFrame parent;

    private Hashtable<DesktopFile, DesktopIFrame> fileToFrame;

    private Hashtable<Document, DesktopFile> docToFile;

    private FrameListener frameListener;
    private DocListener docListener;

    private JDesktopPane dtPane;
    private JScrollPane scrollPane;

    // location for the next new frame
    private int newX;
    private int newY;

    /**
     * Initializes a DesktopView from the specified model.
     * 
     * @param model the desktop model to create a view for
     * @param controller the desktop controller to modify the model
     * @param frame the parent frame of this desktop (for error messages)
     */
    public DesktopView(DesktopModel model, ConfigModel cfgModel, WorkspaceModel wsModel, DesktopController controller, JFrame frame)
            throws IOException {
        super(new BorderLayout());

        Validator.nonnull(model);
        Validator.nonnull(cfgModel);
        Validator.nonnull(wsModel);
        Validator.nonnull(controller);
        Validator.nonnull(frame);

        dt = model;
        cfg = cfgModel;
        dtCtrl = controller;
        parent = frame;

        fileToFrame = new Hashtable<DesktopFile, DesktopIFrame>();
        docToFile = new Hashtable<Document, DesktopFile>();

        frameListener = new FrameListener();
        docListener = new DocListener();

        model.addSelectableListListener(new DesktopListener());

        wsModel.getTreeModel().addTreeModelListener(new TreeListener());

        dtPane = new JDesktopPane();

        scrollPane = new JScrollPane(dtPane);
        add(scrollPane, decode(""));

        newX = 0;
        newY = 0;

        for (Enumeration files = model.getFiles(); files.hasMoreElements(); createFrame((DesktopFile) files.nextElement())) {

        }
    }

    /**
     * Gets the internal frame corresponding to a desktop file.
     * 
     * @param file the desktop file to get the frame for
     * @return the internal frame corresponding to the desktop file
     */
    public DesktopIFrame getInternalFrame(DesktopFile file) {
        Validator.nonnull(file);

        DesktopIFrame frame = fileToFrame.get(file);

        if (frame == null) {
            throw StandardExceptions.newInstance(IllegalArgumentException.class, decode(""), file.getName());
        }

        return frame;
    }

    /**
     * Tiles the available desktop frames so that they all display onscreen.
     * They will likely be reduced in size.
     */
    public void tile() {
        int numColumns = (int) Math.ceil(Math.sqrt(dt.getNumFiles()));
        int numRows = (int) Math.ceil((float) dt.getNumFiles() / numColumns);

        // the order of args here is very important
        tile(numColumns, numRows);
    }

    /**
     * Tiles the available desktop frames so that they all display onscreen.
     * Each one will use all of the horizontal screen space. They will likely be
     * reduced in size.
     */
    public void tileHorizontally() {
        // order is vital
        tile(1, dt.getNumFiles());
    }

    /**
     * Tiles the available desktop frames so that they all display onscreen.
     * Each one will use all of the vertical screen space. They will likely be
     * reduced in size.
     */
    public void tileVertically() {
        tile(dt.getNumFiles(), 1);
    }

    private DesktopIFrame createFrame(DesktopFile file) throws IOException {
        DesktopIFrame fileFrame = null;

        if (file instanceof DesktopScriptFile) {
            fileFrame = new ScriptIFrame((DesktopScriptFile) file, cfg);

            if (fileToFrame.size() == 0) {
                newX = 0;
                newY = 0;
                getPositions().clear();
            }

            fileToFrame.put(file, fileFrame);
            docToFile.put(file.getDoc(), file);

            fileFrame.addInternalFrameListener(frameListener);
            fileFrame.addComponentListener(frameListener);
            file.getDoc().addDocumentListener(docListener);

            dtPane.add(fileFrame);

            fileFrame.setSize(Settings.getDesktopFrameSize());

            Dimension visibleArea = scrollPane.getViewport().getExtentSize();

            if (getPositions().size() > 0) {
                Position pos = getPositions().remove(0);

                fileFrame.setLocation(pos.getXPos(), pos.getYPos());
                fileFrame.setPosition(pos);

                fileFrame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
                fileFrame.setVisible(true);

                return fileFrame;
            }

            // the viewport has no extent before it is laid out
            if (visibleArea.width > 0) {
                newX %= visibleArea.width;
            }
            if (visibleArea.height > 0) {
                newY %= visibleArea.height;
            }

            fileFrame.setLocation(newX, newY);
            fileFrame.setPosition(new Position(newX, newY));

            newX += Settings.getDesktopFrameDelta().width;
            newY += Settings.getDesktopFrameDelta().height;

            fileFrame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
            fileFrame.setVisible(true);

        } else {
            throw StandardExceptions.newInstance(IllegalArgumentException.class, decode(""),
                    file.getClass().toString());
        }

        return fileFrame;
    }

    private void destroyFrame(DesktopIFrame frame) {
        try {
            docToFile.remove(frame.getFile().getDoc());
            fileToFrame.remove(frame.getFile());

            frame.getFile().getDoc().removeDocumentListener(docListener);
            frame.removeInternalFrameListener(frameListener);
            frame.removeComponentListener(frameListener);

            getPositions().add(frame.getPosition());

            frame.dispose();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void tile(int desiredColumns, int desiredRows) {
        Dimension visibleArea = scrollPane.getViewport().getExtentSize();

        int maxWidth = visibleArea.width / desiredColumns;

        // force all windows onscreen, using scrollbars if necessary
        if (maxWidth < Settings.getMinTileSize().width) {
            maxWidth = Settings.getMinTileSize().width;
        }

        int maxHeight = visibleArea.height / desiredRows;

        // force all windows onscreen, using scrollbars if necessary
        if (maxHeight < Settings.getMinTileSize().height) {
            maxHeight = Settings.getMinTileSize().height;
        }

        int curX = 0;
        int curY = 0;
        int numX = 0;

        for (Enumeration files = dt.getFiles(); files.hasMoreElements();) {
            DesktopIFrame frame = fileToFrame.get(files.nextElement());

            frame.setBounds(curX * maxWidth, curY * maxHeight, maxWidth, maxHeight);

            curX++;
            numX++;

            // wrap to the next row
            if (numX >= desiredColumns) {
                curX = 0;
                numX = 0;
                curY++;
            }
        }

        // size the pane to fit the tiled frames
        dtPane.setSize(maxWidth * desiredColumns, maxHeight * desiredRows);
    }

    private void setSelected(JInternalFrame frame, boolean selected) {
        try {
            frame.setSelected(selected);
        } catch (PropertyVetoException e) {
            // the selection change was vetoed
        }
    }

    private List<Position> getPositions() {
        return positions;
    }

    // strings are stored encrypted and decoded at run time
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x64;
        }

        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    private class FrameListener extends InternalFrameAdapter implements ComponentListener {

        @Override
        public void internalFrameActivated(InternalFrameEvent ife) {
            dtCtrl.select(((DesktopIFrame) ife.getInternalFrame()).getFile());

            ife.getInternalFrame().requestFocus();
        }

        @Override
        public void internalFrameDeactivated(InternalFrameEvent ife) {
            dtCtrl.clearSelection();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent ife) {
            dtCtrl.close(((DesktopIFrame) ife.getInternalFrame()).getFile());
        }

        @Override
        public void componentResized(ComponentEvent ce) {
            DesktopFile activeFile = null;

            // there may be no selection
            try {
                activeFile = dt.getSelection();
            } catch (IllegalStateException e) {
                activeFile = null;
            }

            // give all of the frames the same maximized state
            JInternalFrame frame = (JInternalFrame) ce.getComponent();

            for (JInternalFrame curFrame : dtPane.getAllFrames()) {
                curFrame.removeComponentListener(this);

                // need to handle this specially, or infinite recursion
                // will occur
                try {
                    curFrame.setMaximum(frame.isMaximum());
                } catch (PropertyVetoException e) {
                    // the change was vetoed
                }

                curFrame.addComponentListener(this);
            }

            // reset selection if necessary
            if (activeFile != null) {
                dt.select(activeFile);
            }
        }

        @Override
        public void componentHidden(ComponentEvent ce) {
            // do nothing
        }

        @Override
        public void componentMoved(ComponentEvent ce) {
            // do nothing
        }

        @Override
        public void componentShown(ComponentEvent ce) {
            // do nothing
        }
    }

    private class DocListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent de) {
            // do nothing
        }

        @Override
        public void insertUpdate(DocumentEvent de) {
            Document doc = de.getDocument();

            dtCtrl.persist(docToFile.get(doc));
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            Document doc = de.getDocument();

            dtCtrl.persist(docToFile.get(doc));
        }
    }

    private class TreeListener implements TreeModelListener {

        @Override
        public void treeNodesChanged(TreeModelEvent tme) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent tme) {
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent tme) {
        }

        @Override
        public void treeStructureChanged(TreeModelEvent tme) {
        }
    }

    private class DesktopListener implements SelectableListListener<DesktopFile> {

        @Override
        public void itemAdded(SelectableListEvent<DesktopFile> event) {
            try {
                createFrame(event.getItem());
            } catch (IOException e) {
                ErrorHandler.nonfatalInform(parent, e);

                dtCtrl.close(event.getItem());
            }
        }

        @Override
        public void itemRemoved(SelectableListEvent<DesktopFile> event) {
            DesktopIFrame frameToDestroy = fileToFrame.get(event.getItem());

            if (frameToDestroy.isSelected() && dt.getNumFiles() > 0) {
                destroyFrame(frameToDestroy);

                // select the topmost remaining frame
                JInternalFrame[] topLayer = dtPane.getAllFramesInLayer(dtPane.highestLayer());

                DesktopIFrame topmost = (DesktopIFrame) topLayer[0];

                dtCtrl.select(topmost.getFile());
            } else {
                // no other frame needs to be selected
                destroyFrame(frameToDestroy);
            }
        }

        @Override
        public void itemChanged(SelectableListEvent<DesktopFile> event) {
            // only listen to the document while the file is up to date
            try {
                DesktopFile toChange = event.getItem();

                toChange.getDoc().removeDocumentListener(docListener);

                if (!toChange.isOutdated()) {
                    toChange.getDoc().addDocumentListener(docListener);
                }

                fileToFrame.get(toChange).updateTitle();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

        @Override
        public void itemSelected(SelectableListEvent<DesktopFile> event) {
            setSelected(fileToFrame.get(event.getItem()), true);
        }

        @Override
        public void selectionCleared(SelectableListEvent<DesktopFile> event) {
            setSelected(fileToFrame.get(event.getItem()), false);
        }
    }

}
