/*
 * Wraps a single-selection JTree in a scroll pane that fills the panel. Callers supply data
 * through setModel and react to selections with listeners, which are attached straight to the
 * inner tree.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

class DatabaseTreeView extends JPanel 
{
    private JTree tree;

    // layout constraint of the scroll pane
    private static final String scrollPanePosition = decode("");

    public DatabaseTreeView() 
    {
        super();
        tree = new JTree();
        tree.setCellRenderer(new CellRenderer());
        // With single selection, each selection event carries at most one path, so a listener can
        // treat it as the chosen node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        setLayout(new BorderLayout());
        add(new JScrollPane(tree), scrollPanePosition);
    }
    
    public void setModel(TreeModel model) 
    {
        tree.setModel(model);
        // Selecting row 0 after swapping the model gives the first visible row an initial
        // selection, which reaches listeners registered beforehand.
        tree.setSelectionRow(0);
    }
    
    public void addTreeSelectionListener(TreeSelectionListener listener) 
    {
        tree.addTreeSelectionListener(listener);
    }

    // Unmasks a stored string constant.
    private static String decode(String encoded)
    {
        // Each char is XORed with a mask picked by its index mod 5, e.g. index 7 gives 7 % 5 = 2
        // and mask 21; applying the same masks again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
