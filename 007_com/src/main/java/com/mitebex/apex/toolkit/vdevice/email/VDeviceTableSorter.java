/*
 * Presents the rows of a wrapped table model in sorted order without moving the underlying data:
 * an int array maps each displayed row to a row of the wrapped model, and every cell read or write
 * goes through it. The sorter registers itself as a listener on the wrapped model, so any change
 * there rebuilds the mapping, re-sorts it and forwards the event to the sorter's own listeners.
 * Sorting is a merge sort over the mapping that compares rows column by column, in the order held
 * in the sorting-column list, with one shared direction flag. A header mouse listener connects it
 * to a JTable so that clicking a header chooses the sort column.
 */
package com.mitebex.apex.toolkit.vdevice.email;

import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;

public class VDeviceTableSorter extends javax.swing.table.AbstractTableModel implements javax.swing.event.TableModelListener
{
    private static final long serialVersionUID = 993252577621098355L;

    /**
     * Null until setModel runs; the column name, class and editability methods dereference it
     * without a check, so a model must be set first.
     */
    protected javax.swing.table.TableModel model;

    /**
     * Entry i holds the model row shown at view row i; its length should equal the model's row
     * count, which checkModel verifies.
     */
    private int[] indexes;

    /**
     * Holds Integer column indexes, which compare casts back; element 0 is the primary key, and
     * later columns only break ties.
     */
    private Vector<Object> sortingColumns = new Vector<Object>();

    /**
     * Applied to the whole comparison result, so every sort column shares one direction.
     */
    private boolean ascending = true;

    /**
     * Counts compare calls and is reset to zero at the start of each sort.
     */
    private int compares;

    /**
     * The text that checkModel prints to standard error when the mapping length and the row count
     * differ.
     */
    private static final String sizeMismatchMessage = decode("");

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses the case 2 key; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public javax.swing.table.TableModel getModel()
    {
        return model;
    }

    /**
     * Registers this sorter as a listener so later model changes reach tableChanged, then resets
     * the mapping to identity order; it does not sort.
     */
    public void setModel(javax.swing.table.TableModel model)
    {
        this.model = model;
        model.addTableModelListener(this);
        reallocateIndexes();
    }

    public VDeviceTableSorter()
    {
        // With no model set, the row and column counts report 0.
        indexes = new int[0];
    }

    public VDeviceTableSorter(javax.swing.table.TableModel model)
    {
        setModel(model);
    }

    @Override
    public int getRowCount()
    {
        return (model == null) ? 0 : model.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return (model == null) ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return model.isCellEditable(row, column);
    }

    /**
     * Takes raw model row numbers, not view rows. Nulls sort first: a null against a non-null
     * gives -1, and two nulls give 0. Otherwise the column's declared class picks the comparison.
     */
    public int compareRowsByColumn(int row1, int row2, int column)
    {
        Class column_Class = model.getColumnClass(column);
        javax.swing.table.TableModel data_Model = model;
        Object object_1 = data_Model.getValueAt(row1, column);
        Object object_2 = data_Model.getValueAt(row2, column);

        // --- Check whether an object contains a null element -----------------------------------------------

        if ((object_1 == null) && (object_2 == null))
        {
            return 0; // -- The given objects are both null
        }
        else if ((object_1 == null) && !(object_2 == null))
        {
            return -1; // -- Only one of the given objects is equal to null
        }
        else if (!(object_1 == null) && (object_2 == null))
        {
            return 1; // -- Only one of the given objects is equal to null
        }

        // --- Check the column class ------------------------------------------------------------------------

        // -- Check whether the column class is a direct subclass of Number
        if (column_Class.getSuperclass() == Number.class)
        {
            double double_1 = ((Number) data_Model.getValueAt(row1, column)).doubleValue();
            double double_2 = ((Number) data_Model.getValueAt(row2, column)).doubleValue();

            if (double_1 < double_2)
            {
                return -1;
            }
            else if (double_1 > double_2)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        // -- Check whether the column class is Date
        else if (column_Class == Date.class)
        {
            long long_1 = ((Date) data_Model.getValueAt(row1, column)).getTime();
            long long_2 = ((Date) data_Model.getValueAt(row2, column)).getTime();

            if (long_1 < long_2)
            {
                return -1;
            }
            else if (long_1 > long_2)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        // -- Check whether the column class is String
        else if (column_Class == String.class)
        {
            int int_1 = ((String) data_Model.getValueAt(row1, column)).compareTo((String) data_Model.getValueAt(row2, column));
            if (int_1 < 0)
            {
                return -1;
            }
            else if (int_1 > 0)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        // -- Check whether the column class is Boolean
        else if (column_Class == Boolean.class)
        {
            // False sorts before true: comparing false with true gives -1.
            boolean boolean_1 = ((Boolean) data_Model.getValueAt(row1, column)).booleanValue();
            boolean boolean_2 = ((Boolean) data_Model.getValueAt(row2, column)).booleanValue();

            if (boolean_1 == boolean_2)
            {
                return 0;
            }
            else if (boolean_1)
            {
                return 1;
            }
            else
            {
                return -1;
            }
        }
        // --- Method to call: object.toString() -------------------------------------------------------------
        else
        {
            // Any other class is ordered by its text, so numbers held in an Object column sort as
            // strings, with "10" before "9".
            int int_1 = (data_Model.getValueAt(row1, column)).toString().compareTo((data_Model.getValueAt(row2, column)).toString());

            if (int_1 < 0)
            {
                return -1;
            }
            else if (int_1 > 0)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Returns the first nonzero column result, negated when sorting descending. It returns 0 when
     * every column ties or the list is empty, so the merge keeps those rows in their current
     * order.
     */
    public int compare(int row1, int row2)
    {
        compares++;
        for (int level = 0; level < sortingColumns.size(); level++)
        {
            Integer column = (Integer) sortingColumns.elementAt(level);
            int result = compareRowsByColumn(row1, row2, column);
            if (result != 0)
            {
                return ascending ? result : -result;
            }
        }
        return 0;
    }


    public void reallocateIndexes()
    {
        // Needs a non-null model; the mapping becomes identity order, discarding any previous
        // sort.
        int rowCount = model.getRowCount();

        indexes = new int[rowCount];

        for (int row = 0; row < rowCount; row++)
        {
            indexes[row] = row;
        }
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e)
    {
        // The mapping is rebuilt before sorting so that rows added to or removed from the model
        // are included; listeners then receive the original event.
        reallocateIndexes();
        sort(this);
        fireTableChanged(e);
    }

    public void checkModel()
    {
        // Only reports the mismatch; the mapping is not repaired here.
        if (indexes.length != model.getRowCount())
        {
            System.err.println(sizeMismatchMessage);
        }
    }

    public void sort(Object sender)
    {
        checkModel();
        compares = 0;
        // The clone gives the merge a second buffer of identical contents; the top-level call
        // writes its result into indexes itself.
        shuttlesort(indexes.clone(), indexes, 0, indexes.length);
    }

    /**
     * For each position, compares it with every later one and swaps when the earlier row compares
     * as smaller (-1), so larger rows move toward the front.
     */
    public void n2sort()
    {
        for (int left = 0; left < getRowCount(); left++)
        {
            for (int right = left + 1; right < getRowCount(); right++)
            {
                if (compare(indexes[left], indexes[right]) == -1)
                {
                    swap(left, right);
                }
            }
        }
    }

    // Merge sort that shuttles the values between the two arrays.
    public void shuttlesort(int from[], int to[], int low, int high)
    {
        // A range of 0 or 1 elements is left untouched; this relies on both arrays already holding
        // the same values there, which the clone in sort ensures.
        if (high - low < 2)
        {
            return;
        }
        int middle = (low + high) / 2;
        // The two arrays swap roles here, so each half is sorted into from and then merged from it
        // into to.
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);

        int p = low;
        int q = middle;

        /* This is an optional short-cut; at each recursive call,
           check to see whether the elements in this subset are already ordered.  */
        if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0)
        {
            for (int i = low; i < high; i++)
            {
                to[i] = from[i];
            }
            return;
        }

        // A normal merge. 
        for (int i = low; i < high; i++)
        {
            // Takes the left element when the right half is used up or when the left head is not
            // greater than the right head; using <= keeps equal rows in their original order.
            if (q >= high || p < middle && compare(from[p], from[q]) <= 0)
            {
                to[i] = from[p++];
            }
            else
            {
                to[i] = from[q++];
            }
        }
    }

    public void swap(int first, int second)
    {
        int temp = indexes[first];
        indexes[first] = indexes[second];
        indexes[second] = temp;
    }

    // The mapping only affects the contents of the data rows. Pass all requests to these rows through the mapping array: "indexes". 

    @Override
    public Object getValueAt(int row, int column)
    {
        checkModel();
        // Maps the view row to its model row; a row beyond the mapping length throws.
        return model.getValueAt(indexes[row], column);
    }

    /**
     * Converts a view row to the model row it shows, for example to act on a selected row in the
     * wrapped model.
     */
    public int getRowNumber(int aRow)
    {
        return indexes[aRow];
    }

    @Override
    public void setValueAt(Object aValue, int row, int column)
    {
        checkModel();
        model.setValueAt(aValue, indexes[row], column);
    }

    public void sortByColumn(int column)
    {
        sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean ascending)
    {
        // Replaces all sort keys with this one column. The tableChanged call below resets the
        // mapping, sorts again and notifies listeners.
        this.ascending = ascending;
        sortingColumns.removeAllElements();
        sortingColumns.addElement(new Integer(column));
        sort(this);
        tableChanged(new javax.swing.event.TableModelEvent(this));
    }

    //
    // Sorts by the clicked header column; a shift-click sorts descending.
    //
    public void addMouseListenerToHeaderInTable(final JTable table)
    {
        final VDeviceTableSorter sorter = this;
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        java.awt.event.MouseAdapter listMouseListener = new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                javax.swing.table.TableColumnModel columnModel = tableView.getColumnModel();
                // Clicks right of the last column give -1, which the model conversion keeps as -1,
                // so the check below ignores them.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1)
                {
                    // A click without shift sorts ascending; a click with shift held sorts
                    // descending.
                    int shiftPressed = e.getModifiers() & java.awt.event.InputEvent.SHIFT_MASK;
                    boolean ascending = (shiftPressed == 0);
                    sorter.sortByColumn(column, ascending);
                }
            }
        };
        tableView.getTableHeader().addMouseListener(listMouseListener);
    }
}
