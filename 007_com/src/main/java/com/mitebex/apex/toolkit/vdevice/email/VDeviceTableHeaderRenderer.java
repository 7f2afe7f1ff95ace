package com.mitebex.apex.toolkit.vdevice.email;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <code>VDeviceTableHeaderRenderer</code> Table Header Render for the Inbox and Sentbox.
 * 
 * It controls the style of the table column Header.
 */
public class VDeviceTableHeaderRenderer extends DefaultTableCellRenderer {
  private static final long serialVersionUID = 9074096815929635316L;

  private Font boldFont;

  private Border border;

  private Color background, foreground;

  public VDeviceTableHeaderRenderer() {
    super ( );
    boldFont = this.getFont ( );
    border = new EtchedBorder(EtchedBorder.LOWERED);
  }

  public void setBold(boolean bold) {
    if (bold) {
      Font oldFont = this.getFont ( );
      boldFont = new Font (oldFont.getName ( ), Font.BOLD, oldFont.getSize ( ));
    }
  }

  public void setNewBorder(Border b) {
    border = b;
  }

  public void setNewBorder(Border bOut, Border bIn) {
    border = new CompoundBorder (bOut, bIn);
  }

  public void setFrontColor(Color foreground) {
    this.foreground = foreground;
  }

  public void setBackgroundColor(Color background) {
    this.background = background;
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
   * java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
    // cells are by default rendered as a JLabel.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);

    // set the font
    this.setFont(boldFont);
    // set the border
    this.setBorder(border);
    // set background color
    this.setBackground(background);
    // set foreground color
    this.setForeground(foreground);
    // set align
    this.setHorizontalAlignment(JLabel.CENTER);
    return this;
  }
}
