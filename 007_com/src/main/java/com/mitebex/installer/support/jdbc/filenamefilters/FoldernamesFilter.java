/*
 * Accepts only entries that are directories whose names exactly match one item of a delimited
 * list, used to pick version folders.
 */
package com.mitebex.installer.support.jdbc.filenamefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class FoldernamesFilter implements FilenameFilter {
	public static final String DELIMITER = ",";
	
	private String folderNames;
	private String delimiter = DELIMITER;

	public FoldernamesFilter(String folderNames){
		this.folderNames = folderNames;
	}
	public FoldernamesFilter(String folderNames, String delimiter){
		this.folderNames = folderNames;
		this.delimiter = delimiter;
	}

	@Override
	public boolean accept(File dir, String name)
	{
		// The list is split again on every call; split treats the delimiter as a regular
		// expression and items are not trimmed, so "a, b" matches "a" and " b".
		List<String> folderNameList = Arrays.asList(getFolderNames().split(delimiter)); 
		File file = new File(dir.getPath()+ File.separator + name);
		if(file != null && file.isDirectory() && folderNameList.contains(name)) {
			return true;
		}		
		return false;
	}

	public String getFolderNames() {
		return folderNames;
	}

	public void setFolderNames(String folderNames) {
		this.folderNames = folderNames;
	}
}
