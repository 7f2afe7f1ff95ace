/*
 * Keeps the list of open files, at most one per script, and the current selection, handing
 * storage, selection and listener notification to a SelectableList. A script is looked up by
 * building a new DesktopScriptFile from it and letting the list compare that with its items. Save,
 * revert and outdated-flag changes act on the file first and then call changed on the list, so
 * listeners hear about a change after it has taken effect. A failed save or revert throws before
 * any notification is sent.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableList;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.IOException;
import java.util.Enumeration;

public class DesktopModel {
	private SelectableList<DesktopFile> files = new SelectableList<DesktopFile>(false);

	private static final String ERROR_MESSAGE = "";

	public void addSelectableListListener(SelectableListListener<DesktopFile> arg) {
		files.addSelectableListListener(arg);
	}

	public void removeSelectableListListener(SelectableListListener<DesktopFile> arg) {
		files.removeSelectableListListener(arg);
	}

	public int getNumFiles() {
		return files.getNumItems();
	}

	public DesktopFile getFile(int arg) {
		return files.getItem(arg);
	}

	public Enumeration<DesktopFile> getFiles() {
		return files.getItems();
	}

	public boolean contains(WSScript script) {
		// The new DesktopScriptFile serves only as a lookup key and is never added to the list.
		return files.contains(new DesktopScriptFile(script));
	}

	public boolean containsOutdated() {
		// Stops at the first outdated file; an empty desktop gives false.
		for (Enumeration<DesktopFile> en = getFiles(); en.hasMoreElements();) {
			if (en.nextElement().isOutdated()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsOutdated(Enumeration<WSScript> ids) {
		Validator.nonnull(ids);

		while (ids.hasMoreElements()) {
			WSScript script = ids.nextElement();
			// Only scripts that have an open file are checked for the flag. The enumeration is
			// used up by this loop.
			if (contains(script) && find(script).isOutdated()) {
				return true;
			}
		}
		return false;
	}

	public DesktopScriptFile find(WSScript script) {
		// Asks the list for its stored item that matches a key built from the script, and casts
		// that item to DesktopScriptFile.
		return (DesktopScriptFile)files.getListItem(new DesktopScriptFile(script));
	}

	public boolean hasSelection() {
		return files.hasSelection();
	}

	public DesktopFile getSelection() {
		return files.getSelection();
	}

	public void select(DesktopFile file) {
		files.select(file);
	}

	public void clearSelection() {
		files.clearSelection();
	}


	// ----------------------------------------------
	// Methods addressing add/delete/change lifecycles
	// ----------------------------------------------

	public DesktopScriptFile add(WSScript script) {
		DesktopScriptFile file = new DesktopScriptFile(script);
		// A second add for the same script throws IllegalArgumentException with the script's name
		// instead of opening a duplicate.
		if (files.contains(file)) {
			throw StandardExceptions.newInstance(IllegalArgumentException.class, ERROR_MESSAGE, script.getName());
		}
		files.add(file);
		return file;
	}

	public void remove(DesktopFile file) {
		Validator.nonnull(file);
		files.remove(file);
	}

	public void save(DesktopFile file) throws IOException {
		Validator.nonnull(file);
		file.save();
		// Notifies listeners after the save, so they already see the cleared outdated flag.
		files.changed(file);
	}

	public void revert(DesktopFile file) throws IOException {
		Validator.nonnull(file);
		file.revert();
		files.changed(file);
	}
	
	public void setOutdated(DesktopFile file, boolean arg) {
		Validator.nonnull(file);
		file.setOutdated(arg);
		files.changed(file);
	}
}
