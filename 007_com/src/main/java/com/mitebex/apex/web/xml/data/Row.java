/*
 * Iterates in insertion order; a repeated header replaces the earlier cell but keeps its first
 * position.
 */
package com.mitebex.apex.web.xml.data;

import java.util.LinkedHashMap;

/**
 * One data row of an import spreadsheet: the column header text mapped to the cell text, in
 * column order.
 */
public class Row extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = -2214830175629462085L;

}
