package com.mitebex.apex.toolkit.vdevice.email;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * <code>VDeviceTableRawData</code> Routine for a virtual table
 */
public class VDeviceTableRawData extends AbstractTableModel {
  private static final long serialVersionUID = 957368295756211052L;

  /** Column names in the table */
  protected String[] columnNames;

  /** Column count used while the table is empty; if not set, columnNames.length + 1 is used */
  protected int numColumn;

  /** Rows of the table */
  private LinkedList<VDeviceTableRowObject> values;

  public VDeviceTableRawData() {
    values = new LinkedList<VDeviceTableRowObject> ( );
    numColumn = 0;
  }

  /**
   * Remove the row
   * 
   * @param index - row index to be removed
   */
  public void removeRow(int index) {
    if (index >= values.size()) {
      return;
    }

    values.remove(index);
  }

  /**
   * Remove more than 1 row
   * 
   * @param rowIndex - An array of rows that needs to be removed
   */
  public void removeRows(int[] rowIndex) {
    // Check to see if rowIndex is null or length is 0
    if (rowIndex == null || rowIndex.length == 0) {
      return;
    }

    // make sure rowIndex is in order
    sort(rowIndex);

    // Remove the elements backwards
    for (int i = rowIndex.length - 1; i >= 0; --i) {
      values.remove(rowIndex[i]);
    }
  }

  /**
   * Add on new row to the last of table
   * 
   * @param o - array of objects that needs to be added
   */
  public void addRow(Object[] o) {
    // Check to see if input is null
    if (o == null || o.length == 0) {
      return;
    }

    VDeviceTableRowObject rowObject = new VDeviceTableRowObject();
    rowObject.m_values = o;
    rowObject.dirty = false;
    values.add(rowObject);
  }

  /**
   * Add a row to the table from a LinkedList. LinkedList's data are exactly the same as the
   * structure of values.
   * 
   * @param list LinkedList
   */
  public void addRows(LinkedList list) {
    // Make sure the list is not empty
    if (list == null || list.size() == 0) {
      return;
    }

    for (int i = 0; i < list.size(); i++) {
      // Use addRow to add each one of the element is a good idea
      Object[] o = (Object[]) list.get(i);

      if (o == null || o.length <= 0) {
        continue;
      }

      addRow(o);

    }

  }

  public void setRowAt(int rowIndex, Object[] val) {
    if (rowIndex >= values.size() || val == null || val.length == 0) {
      return;
    }

    values.get(rowIndex).m_values = val;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return values.size();
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    if (values.size() == 0 || values.getFirst() == null) {
      if (numColumn > 0) {
        return numColumn;
      }

      return columnNames.length + 1;
    }
    return values.getFirst().m_values.length;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (values == null || rowIndex >= values.size() || columnIndex >= getColumnCount()) {
      return "";
    }
    return values.get(rowIndex).m_values[columnIndex];
  }

  @Override
  public String getColumnName(int index) {
    if (index >= columnNames.length) {
      return "";
    }
    return columnNames[index];
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return getValueAt(0, column).getClass ( );
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  public boolean isEmpty() {
    if (values != null && values.size() > 0) {
      return false;
    }
    return true;
  }

  /** Frees all elements in the list */
  public void clear() {
    if (isEmpty()) {
      return;
    }

    values.clear();
  }

  /**
   * Get one row data
   */
  public Object[] getOneRow(int row) {
    if (row >= values.size()) {
      return null;
    }
    return values.get(row).m_values;
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    VDeviceTableRowObject rowObject = values.get(rowIndex);
    // Mark this row as dirty
    rowObject.dirty = true;

    rowObject.m_values[columnIndex] = aValue;
  }

  /**
   * Get a list of dirty rows to be saved
   */
  public LinkedList getDirtyRows() {
    // Get a list of dirty rows
    LinkedList list = new LinkedList();

    for (int i = 0; i < values.size(); i++) {
      VDeviceTableRowObject rowObject = values.get(i);

      if (rowObject.dirty) {
        list.add(rowObject.m_values);
      }
    }

    return list;
  }

  /*
   * Begin sorting method
   */
  private void QuickSort(int[] a, int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    int mid;
    if (hi0 > lo0) {
      mid = a[(lo0 + hi0) / 2];
      while (lo <= hi) {
        while (lo < hi0 && a[lo] < mid) {
          ++lo;
        }
        while (hi > lo0 && a[hi] > mid) {
          --hi;
        }
        if (lo <= hi) {
          swap(a, lo, hi);
          ++lo;
          --hi;
        }
      }
      if (lo0 < hi) {
        QuickSort(a, lo0, hi);
      }
      if (lo < hi0) {
        QuickSort(a, lo, hi0);
      }
    }
  }

  private void swap(int a[], int i, int j) {
    int T;
    T = a[i];
    a[i] = a[j];
    a[j] = T;
  }

  private void sort(int array[]) {
    QuickSort(array, 0, array.length - 1);
  }

  class VDeviceTableRowObject {
    Object[] m_values;

    boolean dirty;
  }
}
