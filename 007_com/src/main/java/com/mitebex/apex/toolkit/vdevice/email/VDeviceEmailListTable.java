/*
 * Builds a Swing panel that shows an email list in a sortable table with Open and Delete buttons.
 * The constructor stores the main frame, and jbInit then loads VDeviceEmailListData from the
 * frame's email list document. That data is wrapped in a VDeviceEmailListMap and a
 * VDeviceTableSorter, and the sorter is the JTable's model. Delete maps the selected view rows
 * through the sorter to data rows, removes those rows and calls redraw, which re-indexes and
 * re-sorts the sorter and then revalidates and repaints.
 */
package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;

class VDeviceEmailListTable extends JPanel {

  private static final long serialVersionUID = 5850183689431706472L;

  /** Strings kept in encoded form, decoded once at class load. */
  private static final String[] STRINGS = { decode("") };

  private JPanel combinedPL = new JPanel();

  private JTable emailListTB;

  private JButton openBT = new JButton();

  private JButton deleteBT = new JButton();

  private JPanel buttonPL = new JPanel();

  private JScrollPane listPN;

  private VDeviceEmailListData listData;

  private VDeviceTableSorter sorter;

  private VDeviceEmail mainFrame;

  /**
   * The main frame must be set before jbInit, because jbInit reads its email list document; any
   * exception is only printed, so the panel can be left partly built with null fields.
   */
  public VDeviceEmailListTable(VDeviceEmail mainFrame) {
    try {
      setMainFrame(mainFrame);
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    setListData(new VDeviceEmailListData(getMainFrame()
        .getEmailListDocument()));

    // A false result from getData shows an error dialog, but building goes on, so the table is
    // laid out over whatever rows listData holds.
    if (!getListData().getData()) {
      JOptionPane
          .showMessageDialog(
              mainFrame,
              VDeviceLogDispatcher.getInstance().logString(
                  LogMessages.VEMAIL_FAILED_GET_EMAIL_LIST, new Object[] {}),
              VDeviceLogDispatcher.getInstance().logString(
                  LogMessages.VEMAIL_SERVER_ERROR, new Object[] {}),
              JOptionPane.ERROR_MESSAGE);
    }

    VDeviceEmailListMap dataMap;

    dataMap = new VDeviceEmailListMap(listData);

    // The table is given the sorter, not the map, as its model, so row numbers the table reports
    // are sorter positions and must be translated before touching listData.
    setSorter(new VDeviceTableSorter(dataMap));

    // Create the table

    setEmailListTB(new JTable(sorter));
    // The header listener is installed only after the table exists, since it is attached to that
    // table.
    getSorter().addMouseListenerToHeaderInTable(getEmailListTB());
    // Make the table look good
    getEmailListTB().setIntercellSpacing(new java.awt.Dimension(0, 0));
    getEmailListTB().setRowHeight(22);
    setListPN(new JScrollPane(
      emailListTB,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    // STRINGS[0] is the font family name for the scroll pane, buttons and titled panel; style 0 is
    // plain and the size is 11.
    getListPN().setFont(new java.awt.Font(STRINGS[0], 0, 11));
    getDeleteBT().setText(
      VDeviceLogDispatcher.getInstance().logString(LogMessages.DELETE,
        new Object[] {}));
    getDeleteBT().setFont(new java.awt.Font(STRINGS[0], 0, 11));
    getDeleteBT().addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        deleteBTActionPerformed(e);
      }
    });

    // A width of 32767 leaves the button row's maximum width effectively unbounded while its
    // height is capped at 37.
    getButtonPL().setMaximumSize(new java.awt.Dimension(32767, 37));
    this.setLayout(new GridBagLayout());
    this.setSize(new java.awt.Dimension(691, 492));
    this.setBackground(SystemColor.control);
    getEmailListTB().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    getEmailListTB().setEditingColumn(0);
    getEmailListTB().setEditingRow(0);
    getEmailListTB().setCellSelectionEnabled(true);
    getOpenBT().setText(
      VDeviceLogDispatcher.getInstance().logString(LogMessages.OPEN,
        new Object[] {}));
    getOpenBT().setFont(new java.awt.Font(STRINGS[0], 0, 11));
    getOpenBT().addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        openBTActionPerformed(e);
      }
    });

    getButtonPL().add(getOpenBT(), null);
    getButtonPL().add(getDeleteBT(), null);
    getCombinedPL().setBorder(
        BorderFactory.createTitledBorder(VDeviceLogDispatcher.getInstance()
            .logString(LogMessages.VEMAIL_EMAIL_LIST, new Object[] {})));
    getCombinedPL().setLayout(new GridBagLayout());
    getCombinedPL().setFont(new java.awt.Font(STRINGS[0], 0, 11));
    // The scroll pane sits at cell (0,0) with weights 1.0 and BOTH fill, so it takes all spare
    // space; the internal padding of 176 by 294 enlarges its minimum size.
    getCombinedPL().add(
        getListPN(),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,
                10, 6, 12), 176, 294));
    // The button row spans two columns, is anchored east without stretching, and its negative
    // bottom inset of -3 lets it extend slightly below the cell.
    getCombinedPL().add(
        getButtonPL(),
        new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
                0, 12, -3, 14), 94, 3));
    this.add(getCombinedPL(),
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(5, 10, 12, 13),
        13,
        -1));

  }

  /**
   * Called after rows are removed, so the sorter rebuilds its indexes against the changed data
   * before sorting, and both the table and its enclosing panel are then revalidated and repainted.
   */
  void redraw() {
    sorter.reallocateIndexes();
    sorter.sort(sorter);
    emailListTB.invalidate();
    emailListTB.validate();
    emailListTB.repaint();
    combinedPL.invalidate();
    combinedPL.validate();
    combinedPL.repaint();
  }

  private void openBTActionPerformed(ActionEvent e) {
  }

  private void deleteBTActionPerformed(ActionEvent e) {
    // If view row 0 shows data row 3, indexes[0] becomes 3; an empty selection gives an empty
    // array, which is still passed to removeRows before redrawing.
    int[] selectedRows = emailListTB.getSelectedRows();
    int[] indexes = new int[selectedRows.length];
    for (int i = 0; i < indexes.length; i++) {
      indexes[i] = sorter.getRowNumber(selectedRows[i]);
    }
    listData.removeRows(indexes);
    this.redraw();
  }

  private VDeviceEmailListData getListData() {
    return listData;
  }

  private void setListData(VDeviceEmailListData listData) {
    this.listData = listData;
  }

  private VDeviceEmail getMainFrame() {
    return mainFrame;
  }

  private void setMainFrame(VDeviceEmail mainFrame) {
    this.mainFrame = mainFrame;
  }

  private VDeviceTableSorter getSorter() {
    return sorter;
  }

  private void setSorter(VDeviceTableSorter sorter) {
    this.sorter = sorter;
  }

  private JButton getDeleteBT() {
    return deleteBT;
  }

  private JTable getEmailListTB() {
    return emailListTB;
  }

  private JPanel getCombinedPL() {
    return combinedPL;
  }

  private JPanel getButtonPL() {
    return buttonPL;
  }

  private JScrollPane getListPN() {
    return listPN;
  }

  private JButton getOpenBT() {
    return openBT;
  }

  private void setEmailListTB(JTable emailListTB) {
    this.emailListTB = emailListTB;
  }

  private void setListPN(JScrollPane listPN) {
    this.listPN = listPN;
  }

  // XOR-decodes an encoded string; a single character is pre-masked first.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    // A one-character input is masked with 6 first and then again with the index-0 key in the
    // loop.
    if (chars.length == 1) {
      chars[0] ^= 6;
    }
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= keyAt(i);
    }
    // Interning returns the pooled instance for equal text.
    return new String(chars).intern();
  }

  /**
   * The key repeats every five characters by taking the index modulo 5; index 7 gives 7 % 5 = 2
   * and so 117.
   */
  private static int keyAt(int index) {
    switch (index % 5) {
      case 0:
        return 110;
      case 1:
        return 76;
      case 2:
        return 117;
      case 3:
        return 9;
      default:
        return 6;
    }
  }

}
