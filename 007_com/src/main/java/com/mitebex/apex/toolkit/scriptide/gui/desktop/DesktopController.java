/*
 * Connects the desktop GUI to the DesktopModel. It checks its arguments and passes selection,
 * open, save, revert, close and outdated-flag requests on to the model. It turns IOException and
 * PrintException into dialogs over the parent frame, so callers only get a boolean. setView must
 * be called before print, because print looks up the internal frame through the view. close and
 * closeAll ask save/discard/cancel only when unsaved changes exist, and a failed save stops the
 * close.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PrintUtility;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.Component;
import java.io.IOException;
import java.util.Enumeration;

import javax.print.PrintException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DesktopController
{
	private DesktopModel dt;
	private DesktopView dtView;
	private JFrame parent;
	
	public DesktopController(DesktopModel dt, JFrame parent)
	{
		Validator.nonnull(dt);
		Validator.nonnull(parent);
		
		this.dt = dt;
		this.parent = parent;
	}
	
	public void setView(DesktopView dtView)
	{
		Validator.nonnull(dtView);
		
		this.dtView = dtView;
	}
	
	public void select(DesktopFile file)
	{
		Validator.nonnull(file);
		
		// The focus owner is captured before the model changes the selection and is asked to take
		// focus again afterward. It is null when no component in the frame has focus, and then
		// nothing is restored.
		Component restoreFocus = parent.getFocusOwner();
		dt.select(file);
		if (restoreFocus != null)
		{
			restoreFocus.requestFocus();
		}
	}
	
	public void clearSelection()
	{
		dt.clearSelection();
	}
	
	public void open(WSScript script)
	{
		Validator.nonnull(script);
		
		// The model wraps the script in a new desktop file, which is selected at once so it
		// becomes the active file.
		DesktopScriptFile script_file = dt.add(script);
		dt.select(script_file);
	}
	
	/**
	 * Attempts to save, returns true on success, false on failure.
	 * @param file
	 */
	public boolean save(DesktopFile file)
	{
		try
		{
			dt.save(file);
			return true;
		}
		catch (IOException e)
		{
			ErrorHandler.nonfatalInform(parent, e);
			return false;
		}
	}

	public boolean saveAll()
	{
		// Every open file is visited, but only outdated ones are saved. A failed save does not
		// stop the loop, so later files are still tried, and the result is false if any save
		// failed. With no files, or none outdated, it returns true.
		Enumeration e = dt.getFiles();
		boolean success = true;
		while (e.hasMoreElements())
		{
			DesktopFile file = (DesktopFile)e.nextElement();
			if (file.isOutdated())
			{
				if (!save(file))
				{
					success = false;
				}
			}
		}
		return success;
	}
		
	public boolean close(DesktopFile file)
	{
		if (file.isOutdated())
		{
			// Selecting the file first shows the user which file the prompt refers to.
			select(file);
			// do the prompt
			String saveStr = Localization.getLabel("");
			String discardStr = Localization.getLabel("");
			String canceltitle = Localization.getLabel("");
			Object[] options = new Object[]{saveStr, discardStr, canceltitle};
			int result = JOptionPane.showOptionDialog(
				parent,
				StandardMessages.newInstance("", file.getName()),
				StandardMessages.newInstance(""),
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				saveStr);
			// Index 0 is the first option (save) and 1 is discard. Any other result, such as
			// cancel (2) or closing the dialog (CLOSED_OPTION, -1), leaves the file open and
			// returns false.
			switch (result)
			{
			case 0:
				if (!save(file))
				{
					return false;
				}
				break;
			case 1:
				break;
			default:
				return false;
			}
		}
		
		// This is reached after a discard, after a successful save, or when the file had no
		// unsaved changes.
		dt.remove(file);
		return true;
	}

	public boolean closeAll()
	{
		// A single prompt covers all unsaved files instead of one per file.
		if (dt.containsOutdated())
		{
			// do the prompt
			String saveStr = Localization.getLabel("");
			String discardStr = Localization.getLabel("");
			String canceltitle = Localization.getLabel("");
			Object[] options = new Object[]{saveStr, discardStr, canceltitle};
			int result = JOptionPane.showOptionDialog
			(
				parent,
				StandardMessages.newInstance(""),
    			StandardMessages.newInstance(""),
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				saveStr
			);
			switch(result)
			{
			case 0: //save
				if (!saveAll()) 
				{
					return false;
				}
				break;
			case 1: //discard
				break; 
			default: //cancel or something basically quit
				return false;
			}
		}

		// Index 0 is removed until the count is zero, because each removal shifts the remaining
		// files down.
		while(dt.getNumFiles() > 0 )  
		{
			dt.remove(dt.getFile(0));
		}
		return true;
	}
	
	/**
	 * Reloads file, returns true on success, false on failure.
	 * @param file
	 */
	public boolean revert(DesktopFile file)
	{
		try
		{
			dt.revert(file);
			return true;
		}
		catch (IOException e)
		{
			ErrorHandler.nonfatalInform(parent, e);
			return false;
		}
	}
	
	public void setOutdated(DesktopFile file, boolean outdated)
	{
		dt.setOutdated(file, outdated);
	}
	
	public boolean print(DesktopFile file)
	{
		try
		{
			PrintUtility printer = new PrintUtility();
			// The title printed with the document comes from the internal frame that the view
			// shows for the current selection.
			DesktopFile c = dt.getSelection();
			DesktopIFrame dif = dtView.getInternalFrame(c);
			String fName = dif.getTitle();

			printer.print(fName, c);

 			return true;
		}
		catch (PrintException pe)
		{
 			JOptionPane jop = new JOptionPane( pe.getMessage(), JOptionPane.ERROR_MESSAGE );
 			JDialog dialog = jop.createDialog( parent, "");
 			dialog.setVisible(true); 
			return false;
		}
	}
	
}
