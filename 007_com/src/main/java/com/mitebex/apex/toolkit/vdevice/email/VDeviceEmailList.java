/*
 * Shows the messages of a VDeviceEmailDocument in a single-selection, sortable JTable inside a
 * scroll pane, and routes clicks to either show or reply to a message. Data flows from the
 * document into VDeviceEmailListData, which is wrapped by VDeviceEmailListMap, which is wrapped by
 * VDeviceTableSorter, and the sorter is the table's model. Each action on a row maps the selected
 * view row back through the sorter to a raw-data row, whose first element is the
 * VDeviceNotificationMessage. Deleting rebuilds this whole chain through redraw. The frames set
 * through setEmailMainFrame and setEmail must be assigned before a click arrives, because a click
 * uses them.
 */
package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Title: VDeviceEmailList
 *
 */
public class VDeviceEmailList extends JPanel {
	

	private static final long serialVersionUID = 958614693161766543L;
	
	// obfuscated string table, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode("") };
	
	private BorderLayout mainLayout = new BorderLayout();

	private JTable emailListTB = new JTable();
	
	private VDeviceEmailDocument document;
	
	private VDeviceEmailListData listData;
	
	private VDeviceTableSorter sorter;
	
	private VDeviceEmail emailMainFrame;
	
	/**
	 * Time in milliseconds of the last click handled as a single click. It starts at zero, so the
	 * first click is always treated as a single click.
	 */
	private long firstClickTime;
	
	private VDeviceEmail email;

	public VDeviceEmailList(VDeviceEmailDocument doc) {
		try {
			// Any failure while building the panel is only printed, so the constructor still
			// returns a panel that may be partly built.
			jbInit(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void jbInit(VDeviceEmailDocument doc) throws Exception {
		setDocument(doc);
		this.setLayout(getMainLayout());
		this.setSize(new Dimension(400, 300));
		getEmailListTB().setTableHeader(new JTableHeader());
		getEmailListTB().setRowSelectionAllowed(true);
		getEmailListTB().setSelectionModel(new DefaultListSelectionModel());
		getEmailListTB().setShowVerticalLines(true);
		getEmailListTB().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		getEmailListTB().setColumnModel(new DefaultTableColumnModel());

		// This table is later passed to the JScrollPane constructor, which makes it the viewport
		// view and so moves it out of this panel, since a Swing component has only one parent.
		this.add(getEmailListTB(), STRINGS[0]);
		
		getEmailListTB().setModel(new DefaultTableModel());
		// Columns are not generated from the model. The loop below creates them from
		// VDeviceEmailListMap.columns, so a model column without an entry there is not shown.
		getEmailListTB().setAutoCreateColumnsFromModel(false);
		getEmailListTB().setIntercellSpacing(new Dimension(0, 0));
		getEmailListTB().setRowHeight(22);
		getEmailListTB().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		
		getEmailListTB().setRowSelectionAllowed(true);
		getEmailListTB().setColumnSelectionAllowed(false);
		getEmailListTB().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JTableHeader header = getEmailListTB().getTableHeader();

		header.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		header.setPreferredSize(new Dimension(50, 25));
		header.setUpdateTableInRealTime(false);
		header.setResizingAllowed(true);

		int col;

		// add table data
		setListData(new VDeviceEmailListData(getDocument()));
		// The map wraps the raw list data and exposes only the columns named in its mask, and the
		// sorter then reorders those rows for display.
		VDeviceEmailListMap emailListData = new VDeviceEmailListMap(getListData());
		setSorter(new VDeviceTableSorter(emailListData));
		
		getEmailListTB().setModel(getSorter());
		getSorter().addMouseListenerToHeaderInTable(getEmailListTB());
	
		for (col = 0; col < VDeviceEmailListMap.columns.length; col++) {
			VDeviceColumnData colData;
			colData = VDeviceEmailListMap.columns[col];
				
			TableCellRenderer headerRenderer = new VDeviceTableHeaderRenderer();
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment(colData.m_alignment);
			TableCellRenderer dataRenderer = renderer;
			TableCellEditor editor = new DefaultCellEditor(new JTextField());
			// Model index col ties each view column to the same column of the masked model. The
			// width comes from the column entry, for example 200 for the first column and 400 for
			// the last.
			TableColumn column = new TableColumn(col, colData.m_width, dataRenderer, editor);
			column.setHeaderRenderer(headerRenderer);
			getEmailListTB().addColumn(column);
		}

		JScrollPane listSP = new JScrollPane(getEmailListTB(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listSP.setFont(new java.awt.Font(STRINGS[1], 0, 11));
		listSP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.setBackground(SystemColor.control);
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.setFont(new java.awt.Font(STRINGS[1], 0, 11));
		this.add(listSP, STRINGS[0]);

		getEmailListTB().addMouseListener(new TabledoubleClicked());
		
	}
	
	private class TabledoubleClicked extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			long secondClickTime = System.currentTimeMillis();
			// Two clicks less than 300 ms apart count as a double click and open a reply. For
			// example, a click at 1000 ms stores 1000, and a second click at 1200 ms gives 200 <
			// 300, so it replies. The stored time is not updated on a reply, so a third click at
			// 1250 ms also replies.
			if (secondClickTime - getFirstClickTime() < 300) {
				replySelectedEmail(getEmail());
				return;
			}
			setFirstClickTime(secondClickTime);
			setEmailContent();
		}
	}
	
	public void setEmailContent() {
		int row = getEmailListTB().getSelectedRow();
		if (row >= 0) {
			// The selected row is a view index in sorted order, and the sorter converts it to the
			// index in the unsorted list data that getOneRow expects.
			row = getSorter().getRowNumber(row);
			Object[] rowData = getListData().getOneRow(row);
			if (rowData != null) {
				// Element 0 of a raw row holds the message object itself, while the mask shows
				// only columns 1 to 4.
				VDeviceNotificationMessage msg = (VDeviceNotificationMessage)rowData[0];
				getEmailMainFrame().setMessage(msg.getMessage());
			}
		}
	}
	
	public void replySelectedEmail(VDeviceEmail mainFrame) {
		int row = getEmailListTB().getSelectedRow();
		if (row >= 0) {
			row = getSorter().getRowNumber(row);
			Object[] rowData = getListData().getOneRow(row);
			if (rowData != null) {
				VDeviceNotificationMessage msg = (VDeviceNotificationMessage)rowData[0];
				VDeviceEmailReply emailReply = new VDeviceEmailReply();
				emailReply.setMessage(msg);
				emailReply.setEmail(mainFrame);
				// The reply is given the message and the frame passed in before initialize runs
				// with the document.
				emailReply.initialize(getDocument());
			}
		}
	}
	
	public void deleteSelectedEmail() {
		int row = getEmailListTB().getSelectedRow();
		if (row >= 0) {
			row = getSorter().getRowNumber(row);
			Object[] rowData = getListData().getOneRow(row);
			if (rowData != null) {
				VDeviceNotificationMessage msg = (VDeviceNotificationMessage)rowData[0];
				// The message is removed from the document, and redraw then rebuilds the list from
				// the document rather than removing a table row.
				getDocument().deleteMessage(msg);
				redraw();
			}
		}
	}
	
	public void deleteAllEmail() {
		getDocument().deleteAllMessages();
		redraw();
	}
	
	public void redraw() {
		setEmailTableData();
		getEmailListTB().invalidate();
		getEmailListTB().validate();
		getEmailListTB().repaint();
		// The selection is cleared after the rebuild because the old row index may no longer match
		// any message.
		getEmailListTB().getSelectionModel().clearSelection();
		
		invalidate();
		validate();
		repaint();
	}
	
	private void setEmailTableData() {
		// A fresh list data object is built on each call, and getData then appends every email the
		// document currently holds.
		setListData(new VDeviceEmailListData(getDocument()));
		getListData().getData();
		VDeviceEmailListMap emailListData = new VDeviceEmailListMap(getListData());
		if (getSorter() == null) {
			setSorter(new VDeviceTableSorter(emailListData));
		} else {
			// The existing sorter is reused and given the new map, and its indexes are reallocated
			// before sorting so that they match the new row count.
			getSorter().setModel(emailListData);
		}
		getSorter().reallocateIndexes();
		getSorter().sort(getSorter());
		getEmailListTB().setModel(getSorter());
		
		getSorter().addMouseListenerToHeaderInTable(getEmailListTB());
		
	}

	private BorderLayout getMainLayout() {
		return mainLayout;
	}

	public JTable getEmailListTB() {
		return emailListTB;
	}

	private VDeviceEmailDocument getDocument() {
		return document;
	}

	public void setDocument(VDeviceEmailDocument document) {
		this.document = document;
	}

	private VDeviceEmailListData getListData() {
		return listData;
	}

	private void setListData(VDeviceEmailListData listData) {
		this.listData = listData;
	}

	private VDeviceTableSorter getSorter() {
		return sorter;
	}


	private void setSorter(VDeviceTableSorter sorter) {
		this.sorter = sorter;
	}

	private long getFirstClickTime() {
		return firstClickTime;
	}

	private void setFirstClickTime(long firstClickTime) {
		this.firstClickTime = firstClickTime;
	}
	
	public VDeviceEmail getEmailMainFrame() {
		return emailMainFrame;
	}

	public void setEmailMainFrame(VDeviceEmail emailMainFrame) {
		this.emailMainFrame = emailMainFrame;
	}

	public VDeviceEmail getEmail() {
		return email;
	}

	public void setEmail(VDeviceEmail email) {
		this.email = email;
	}

	// XOR decoding of the obfuscated string table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			// Each character is XORed with one of five keys chosen by its position modulo 5, and
			// the result is interned.
			chars[0] ^= 0x65;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 35;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 9;
				break;
			default:
				key = 101;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
