package com.mitebex.apex.toolkit.scriptide.datamodel.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.gui.editor.SyntaxStyledDocument;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import javax.swing.text.BadLocationException;

public class DesktopFile {
	
	// Model used for configuring this file's document
	private ConfigModel config;
	
	// Path of this file
	private File path;
	
	// Encoding of this file
	private String enc;
	
	// True if this file is outdated (out of synch with a WSScript)
	private boolean outdated;
	
	// Document for this file
	private SyntaxStyledDocument doc;
	
	// Returns the document for this file, creating and loading it on first use
	public SyntaxStyledDocument getDoc() throws IOException {
		
		// If our document has not been created, create and load it
		if (this.doc == null) {
			this.doc = createDoc();
			try {
				loadDoc();
			} catch (IOException | RuntimeException ex) {
				// keep no document that failed to load, so a later save cannot write it
				this.doc = null;
				throw ex;
			}
		}
		
		return this.doc;
	}
	
	// Returns the human-readable title of this file
	public String getName() {
		
		// File title is just file name
		return this.path.getName();
	}
	
	// True if this file is outdated (out of synch with a WSScript)
	public boolean isOutdated() {
		return this.outdated;
	}
	
	// Returns true if the given object matches this one - that is, it has the
	//  same path
	public boolean equals(Object o) {
		
		// If o is not a DesktopFile, we cannot be equal
		if (!(o instanceof DesktopFile))
			return false;
		
		// Return true if paths are the same
		return (this.path.equals(((DesktopFile) o).path));
	}
	
	// Saves the contents of this file to disk - called only by DesktopModel
	//  method save()
	void save() throws IOException {
		
		// If our document has not been created, do so
		getDoc();
		
		// Save file
		BufferedWriter writer = FileUtilities.getFileWriter(this.path, this.enc);
		try {
			writer.write(this.doc.getText(0, this.doc.getLength()), 0, this.doc.getLength());
		} catch (BadLocationException ble) {
			// Logged by the ExceptionLogging aspect before this handler runs
			throw new IOException(ble.getMessage());
		} finally {
			writer.close();
		}
		
		// This file can no longer be outdated
		setOutdated(false);
	}
	
	// Loads the contents of this file from disk - called only by DesktopModel
	//  method revert()
	void revert() throws IOException {
		
		// If our document has not been created, do so
		getDoc();
		
		// Revert file
		loadDoc();
		
		// This file can no longer be outdated
		setOutdated(false);
	}
	
	// Set the outdated status of this file - called only by DesktopModel method
	//  setOutdated()
	void setOutdated(boolean newOutdated) {
		this.outdated = newOutdated;
	}
	
	// Protected constructor
	protected DesktopFile(File newPath, String enc) {
		
		// Validate input
		Validator.filePath(newPath);
		Validator.nonnull(enc);
		
		// Set our file path and encoding
		this.path = newPath;
		this.enc = enc;
		
		// Update last modified time
		FileUtilities.updateLastModified(newPath);
		
		// File is not outdated
		setOutdated(false);
	}
	
	// Return a new document instance for this file 
	protected SyntaxStyledDocument createDoc() {
		return new SyntaxStyledDocument(getConfig());
	}

	// Loads the contents of this file from the disk
	protected void loadDoc() throws IOException {
		try {
			this.doc.remove(0, this.doc.getLength());
			this.doc.insertString(0, FileUtilities.read(this.path, this.enc), null);
		} catch (BadLocationException ble) {
			// Logged by the ExceptionLogging aspect before this handler runs
			throw new IOException(ble.getMessage());
		}
	}

	private ConfigModel getConfig() {
		return this.config;
	}

	public void setConfig(ConfigModel config) {
		this.config = config;
	}
}
