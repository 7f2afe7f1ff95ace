/*
 * Wraps another table model and forwards data, column and edit queries to it, so a JTable can be
 * bound to this object while subclasses change the view. Row and column counts report zero while
 * no model is set; the other getters need setModel to have been called first. Change events of the
 * wrapped model are fired again to this wrapper's listeners.
 */
package com.mitebex.apex.toolkit.vdevice.email;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * <code>VDeviceTableMap</code> A table model that passes every call to the model it wraps and
 * passes the wrapped model's change events on to its own listeners. Subclasses change the view of
 * the wrapped data (for example, which columns are shown).
 */
public class VDeviceTableMap extends AbstractTableModel implements TableModelListener {
  private static final long serialVersionUID = 1L;

  /** The wrapped model. */
  protected TableModel model;

  public TableModel getModel() {
    return model;
  }

  public void setModel(TableModel model) {
    this.model = model;
    // Registering as listener makes every change of the wrapped model reach tableChanged and so
    // this wrapper's own listeners.
    model.addTableModelListener(this);
  }

  public Object getValueAt(int aRow, int aColumn) {
    return model.getValueAt(aRow, aColumn);
  }

  public void setValueAt(Object aValue, int aRow, int aColumn) {
    model.setValueAt(aValue, aRow, aColumn);
  }

  public int getRowCount() {
    // Zero rows before setModel lets a table be built on the wrapper before the data is attached.
    return (model == null) ? 0 : model.getRowCount();
  }

  public int getColumnCount() {
    return (model == null) ? 0 : model.getColumnCount();
  }

  public String getColumnName(int aColumn) {
    return model.getColumnName(aColumn);
  }

  public Class<?> getColumnClass(int aColumn) {
    return model.getColumnClass(aColumn);
  }

  public boolean isCellEditable(int aRow, int aColumn) {
    return model.isCellEditable(aRow, aColumn);
  }

  /**
   * Passes a change of the wrapped model on to this model's listeners.
   */
  public void tableChanged(TableModelEvent e) {
    // The event is passed on as it came, so its source stays the wrapped model and its row indices
    // are those of the wrapped data.
    fireTableChanged(e);
  }
}
