/*
 * Accepts update script names whose extension is in a configured list and whose remaining name is
 * a non-empty run of digits, such as 0012.sql; the static parsing helpers are also reused
 * elsewhere to split and compare such names.
 */
package com.mitebex.installer.support.jdbc.filenamefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class ExtensionFilter implements FilenameFilter {
	private List<String> extentions;

	public ExtensionFilter(List<String> extentions) {
		super();
		this.setExtentions(extentions);
	}

	@Override
	public boolean accept(File dir, String name)
	{
		if(name != null && getExtentions() != null){
			String fileExtension = parseExtension(name);
			String fileNameMinusExtension = parseFilenameMinusExtension(name);
			
			// Example with list [sql]: "0012.sql" gives extension "sql" and stem "0012", so it
			// passes; "init.sql" fails the digit check and "12.txt" fails the extension check.
			if(getExtentions().contains(fileExtension) && fileNameMinusExtension.length() > 0 && isNumericOnly(fileNameMinusExtension)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty string returns true, which is why accept checks the stem length separately.
	 */
	public static boolean isNumericOnly(String value) {
		
		for (Character c : value.toCharArray())	{
			if(!Character.isDigit(c))	{
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * @param first
	 * @return
	 * character after the period. Example for a file named "filename.txt" the result is "txt"
	 */
	public static String parseExtension(String first) {
		String ext = "";
		int i = first.lastIndexOf(".");

		if (i > 0 && i < first.length()) {
			ext = first.substring(i + 1);
		}
		return ext;
	}
	
	public static String parseFilenameMinusExtension(String filename){
		int i = filename.lastIndexOf("." + parseExtension(filename));
		if (i > 0 && i < filename.length()) {
			return filename.substring(0, i);
		}
		return new String();
	}

	public List<String> getExtentions() {
		return extentions;
	}

	public void setExtentions(List<String> extentions) {
		this.extentions = extentions;
	}
}
