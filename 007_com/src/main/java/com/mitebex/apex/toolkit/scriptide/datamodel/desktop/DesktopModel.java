package com.mitebex.apex.toolkit.scriptide.datamodel.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableList;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.IOException;
import java.util.Enumeration;

public class DesktopModel {
	
	// Message of the exception thrown when a script is already open
	private final static String message_alreadyOpen;
	static {
		char[] bytes = "".toCharArray();
		char[] bytes2 = new char[bytes.length];
		for(int i=0;i<bytes2.length;i++) {
			char ch = bytes[i];
			int k;
			
			switch(i%5) {
				case 0:
					k = 'O';
					break;
				case 1:
					k = 'H';
					break;
				case 2:
					k = 'b';
					break;
				case 3:
					k = 'W';
					break;
				default:
					k = 'B';
					break;
			}
			bytes2[i] = (char)(ch^k);
		}
		
		message_alreadyOpen = new String(bytes2).intern();
	}
	
	// List of open files
	private SelectableList<DesktopFile> files;
		
	public DesktopModel() {
		this.files = new SelectableList<DesktopFile>(false);
	}
	
	public void addSelectableListListener(SelectableListListener<DesktopFile> listener) {
		this.files.addSelectableListListener(listener);
	}
	
	public void removeSelectableListListener(SelectableListListener<DesktopFile> listener) {
		this.files.removeSelectableListListener(listener);
	}

	// Returns number of open files
	public int getNumFiles() {
		return this.files.getNumItems();
	}
	
	// Returns the file at the given index
	public DesktopFile getFile(int i) {
		return this.files.getItem(i);
	}
	
	// Returns an enumeration of open files
	public Enumeration<DesktopFile> getFiles() {
		return this.files.getItems();
	}
	
	// Returns true if the given script is already open in this model
	public boolean contains(WSScript script) {
		
		// Construct a temporary instance, then compare
		return this.files.contains(new DesktopScriptFile(script));
	}
	
	// Returns true if any file in this model is outdated
	public boolean containsOutdated() {

		// Iterate files
		Enumeration<DesktopFile> e = this.getFiles();
		while(e.hasMoreElements()) {
			DesktopFile file = e.nextElement();
			
			// If the file is outdated
			if(file.isOutdated())
				return true;
		}
		
		// Return false
		return false;
	}
	
	// Returns true if the given enumeration of scripts contains a script which
	//  corresponds to an outdated file in the editor
	public boolean containsOutdated(Enumeration<WSScript> scripts) {
		
		// Validate input
		Validator.nonnull(scripts);
		
		// Iterate scripts
		while(scripts.hasMoreElements()) {
			WSScript script = scripts.nextElement();
			
			// If the script is open and its file is outdated
			if(this.contains(script) && this.find(script).isOutdated())
				return true;
		}
		
		// Return false
		return false;
	}
	
	// If this model contains the given script, returns the file representing it
	public DesktopScriptFile find(WSScript script) {
		
		// Construct a temporary instance, then compare
		return (DesktopScriptFile) this.files.getListItem(new DesktopScriptFile(script));
	}
	
	// Returns true if there is an open file selection
	public boolean hasSelection() {
		return files.hasSelection();
	}
	
	// Returns the file currently selected
	public DesktopFile getSelection() {
		return files.getSelection();
	}
	
	// Selects the given file
	public void select(DesktopFile file) {
		files.select(file);
	}
	
	// Clears the file selection
	public void clearSelection() {
		files.clearSelection();
	}
	
	// Constructs a new instance representing the given WSScript and adds it to
	//  our collection of open files - returns the instance added
	public DesktopScriptFile add(WSScript script) {
		
		// Construct a new file instance representing the given WSScript
		DesktopScriptFile file = new DesktopScriptFile(script);
		
		// Throw an exception if the given script already open
		if(this.files.contains(file))
			throw StandardExceptions.newInstance(IllegalArgumentException.class, message_alreadyOpen, script.getName());
		
		// Otherwise add file representing given file
		this.files.add(file);
		
		// Return new file
		return file;
	}
	
	// Removes the given file from this open files collection
	public void remove(DesktopFile file) {
		
		// Validate input
		Validator.nonnull(file);
		
		this.files.remove(file);
	}
	
	// Saves the given file and notifies listeners
	public void save(DesktopFile file) throws IOException {
		
		// Validate parameters
		Validator.nonnull(file);
		
		// Save our file
		file.save();
		
		// Notify listeners that the given file has changed
		this.files.changed(file);
	}
	
	// Reverts the given file and notifies listeners
	public void revert(DesktopFile file) throws IOException {
		
		// Validate parameters
		Validator.nonnull(file);
		
		// Revert our file
		file.revert();
		
		// Notify listeners that the given file has changed
		this.files.changed(file);
	}
	
	// Sets the outdated status of the given file
	public void setOutdated(DesktopFile file, boolean value) {
		
		// Validate parameters
		Validator.nonnull(file);
		
		// Update outdated status of file
		file.setOutdated(value);
		
		// Notify listeners that the given file has changed
		this.files.changed(file);
	}
}
