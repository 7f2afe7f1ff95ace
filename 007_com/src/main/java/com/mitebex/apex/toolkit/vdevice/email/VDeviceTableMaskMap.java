package com.mitebex.apex.toolkit.vdevice.email;

import javax.swing.table.TableModel;

/**
 * <code>VDeviceTableMaskMap</code> For table has mask.
 * 
 * This class is specifically for table that has mask.
 */
public class VDeviceTableMaskMap extends VDeviceTableMap {
  private static final long serialVersionUID = 936882493869362107L;

  /** Mapping for the table */
  protected int[] mappedMask;

  public VDeviceTableMaskMap() {
    super ( );
  }

  public VDeviceTableMaskMap(TableModel model) {
    setModel (model);
  }

  /**
   * @param mappedMask - Array of map for columns
   */
  public void setMask(int[] mappedMask) {
    this.mappedMask = mappedMask;
  }

  /*
   * (non-Javadoc)
   * @see
   * VDeviceTableMap#getValueAt(int,
   * int)
   */
  @Override
  public Object getValueAt(int aRow, int aColumn) {
    return model.getValueAt(aRow, mappedMask[aColumn]);
  }

  /*
   * (non-Javadoc)
   * @see
   * VDeviceTableMap#setValueAt(java.lang.Object,
   * int, int)
   */
  @Override
  public void setValueAt(Object aValue, int aRow, int aColumn) {
    model.setValueAt(aValue, aRow, mappedMask[aColumn]);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return (model == null) ? 0 : model.getRowCount ( );
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return (model == null) ? 0 : mappedMask.length;
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int aColumn) {
    return model.getColumnName(aColumn);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int aColumn) {
    return model.getColumnClass(mappedMask[aColumn]);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int aRow, int aColumn) {
    return model.isCellEditable(aRow, mappedMask[aColumn]);
  }

}
