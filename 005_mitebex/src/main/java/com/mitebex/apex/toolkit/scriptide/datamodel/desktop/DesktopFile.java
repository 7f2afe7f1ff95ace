/*
 * Holds one file on disk with its encoding and an editor document that is created lazily. The
 * first getDoc call builds the document and fills it from disk. save and revert both call getDoc
 * first, so they always work on a loaded document, and both clear the outdated flag after a
 * successful run. The configuration is read only when the document is created, so setConfig must
 * come before the first getDoc call to take effect.
 */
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
	private File path;
	private String enc;
	private SyntaxStyledDocument doc;
	private ConfigModel config;
	/**
	 * Set through setOutdated by the package's model and cleared after a successful save or
	 * revert.
	 */
	private boolean outdated;

	public SyntaxStyledDocument getDoc() throws IOException {
		if (doc == null) {
			doc = createDoc();
			try {
				loadDoc();
			} catch (IOException | RuntimeException ex) {
				// keep no document that failed to load, so a later save cannot write it
				doc = null;
				throw ex;
			}
		}
		return doc;
	}

	public String getName() {
		return path.getName();
	}

	public boolean isOutdated() {
		return outdated;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DesktopFile)) {
			return false;
		}
		// Two instances are equal when their paths are equal, whatever their encoding or document
		// state.
		return (path.equals(((DesktopFile)obj).path));
	}

	void save() throws IOException {
		// Loads the document if it does not exist yet, so saving an unopened file writes back the
		// text just read from disk.
		getDoc();

		BufferedWriter out = FileUtilities.getFileWriter(path, enc);
		try {
			out.write(doc.getText(0, doc.getLength()), 0,doc.getLength());
		} catch (BadLocationException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			out.close();
		}

		// Reached only when the write finished without an exception; after a failure the flag
		// keeps its old value.
		setOutdated(false);
	}

	void revert() throws IOException {
		getDoc();
		// If getDoc has just created the document, the file is read a second time here; either way
		// the editor text is replaced with the disk content.
		loadDoc();
		setOutdated(false);
	}

	void setOutdated(boolean arg) {
		outdated = arg;
	}

	protected DesktopFile(File fPath, String fEnc) {
		Validator.filePath(fPath);
		Validator.nonnull(fEnc);

		path = fPath;
		enc = fEnc;
		FileUtilities.updateLastModified(path);
		setOutdated(false);
	}

	protected SyntaxStyledDocument createDoc() {
		// Uses the configuration set at this moment, which is null until setConfig is called.
		return new SyntaxStyledDocument(getConfig());
	}

	protected void loadDoc() throws IOException {
		try {
			// replace the whole document content with the file's current content
			doc.remove(0, doc.getLength());
			doc.insertString(0, FileUtilities.read(path, enc), null);
		} catch (BadLocationException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	private ConfigModel getConfig() {
		return config;
	}

	public void setConfig(ConfigModel config) {
		this.config = config;
	}
}
