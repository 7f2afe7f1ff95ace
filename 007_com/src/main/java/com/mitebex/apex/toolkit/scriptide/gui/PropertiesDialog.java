package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.mitebex.foundation.utility.ErrorHandler;

/**
 * Base class for properties dialogs. On OK, updates the properties from the
 * dialog. On Cancel, does nothing.
 */
public abstract class PropertiesDialog extends
	JDialog
{
    
    /**
     * The response the user gave to the dialog.
     */
    public enum Response { ok, cancel }
    
    private JOptionPane optionPane;
      
    private Component parent;
    
    public PropertiesDialog(Component _parent)
    {
        super(JOptionPane.getFrameForComponent(_parent), true);
        parent = _parent;
    }
    
	@Override
    public void setVisible(boolean b)
	{
	    // Reset the OK/Cancel setting
	    if (b)
	    {
	        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
	    }
	    super.setVisible(b);
	} //setVisible

	/**
	 * Returns the response that the user declared before the visibility 
	 * of the dialog was set to false.
	 * 
	 * @return the response that the user declared; either
	 * 	<code>ok</code> or <code>cancel</code> 
	 */
	public Response getResponse()
	{
	    return ((Integer) optionPane.getValue()).intValue()
	    	== JOptionPane.OK_OPTION ? Response.ok : Response.cancel;
	}
    
    protected void buildGUI(String title, JComponent body)
    {
        optionPane = new JOptionPane(body, JOptionPane.PLAIN_MESSAGE,
        	JOptionPane.OK_CANCEL_OPTION);
        setContentPane(optionPane);
        
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();

                if (prop.equals("") &&
                	optionPane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
                {
                    if ((Integer) optionPane.getValue() == JOptionPane.OK_OPTION)
                    {
                        boolean valid = true;
                        try
                        {
                            updateFromDialog();
                        }
                        catch (InvalidPropertiesException ex)
                        {
                        	ErrorHandler.nonfatalInform(getParent(), ex);
                            valid = false;
                            optionPane.setValue(
                            	JOptionPane.UNINITIALIZED_VALUE);
                        }
                        if (valid)
                        {
                            setVisible(false);
                        }
                    }
                    else
                    {
                        setVisible(false);
                    }
                }
            } //propertyChange
            
        });
        
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we)
            {
                optionPane.setValue(JOptionPane.CANCEL_OPTION);
            }
        });
        
        setTitle(title);
        
        this.pack();
        // Set up the initial dialog location relative to the parent
        // component.
        this.setLocationRelativeTo(parent);
    }
    
    /**
     * Updates the properties from the dialog controls.
     * @throws InvalidPropertiesException - if at least one property is ill-formed
     */
    protected abstract void updateFromDialog()
    	throws InvalidPropertiesException;

}
