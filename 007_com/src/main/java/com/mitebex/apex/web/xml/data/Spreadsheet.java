/*
 * Parses a spreadsheet XML document of Workbook, Worksheet, Table, Row, Cell and Data elements
 * into a JDOM tree that it keeps, edits it through XPath queries, and writes it back out. Callers
 * get a Table element from getSheet and pass it to the row methods. The first Row is the header,
 * and data row numbers count from zero after it. Every query uses a namespace prefix taken from
 * the root's declarations.
 */
package com.mitebex.apex.web.xml.data;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class Spreadsheet {
	static final String DEFAULT_PARSER = "org.apache.crimson.parser.XMLReaderImpl";
	private Document document;

	public Spreadsheet(InputStream spreadsheetStream) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// Both kinds of external entity are switched off, and the resolver below answers every
		// entity lookup with empty input.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		document = builder.build(spreadsheetStream);
	}

	/**
	 * Only tags the row, so other rows keep their positional numbers until deleteMarkedRows
	 * detaches all tagged rows at once.
	 */
	public void markRowForDeletion(Element sheet, int rowNum) throws Exception {
		getRowElement(sheet, rowNum).setAttribute("delete", "true");
	}

	public void deleteMarkedRows(Element sheet) throws Exception {
		String nsPrefix = getNormalizedNamespace(sheet);
		List deleteList = XPath.selectNodes(sheet, nsPrefix + "Row[@delete=\"true\"]");

		for (Iterator iter = deleteList.iterator(); iter.hasNext();) {
			Element row = (Element) iter.next();
			row.detach();
		}
	}

	/**
	 * Appends a string cell holding cmt and returns the one-based column used. With startCol -1 it
	 * goes just past the parent's ExpandedColumnCount and raises that count: a count of 5 gives
	 * column 6, and the count becomes 6.
	 */
	public int setRowComment(Element sheet, int rowNum, String cmt, int startCol) throws Exception {
		Element row = getRowElement(sheet, rowNum);
		// Unprefixed attributes are in no namespace, so the prefixed Namespace for the row's URI
		// is used for Index and Type; null falls back to plain attributes.
		Namespace ns = resolveImplicitNamespace(row);
		Element cellEl = new Element("Cell", row.getNamespace());
		Element dataEl = new Element("Data", row.getNamespace());

		if (startCol == -1) {
			Element worksheet = row.getParentElement();
			startCol = Integer.parseInt(worksheet.getAttributeValue("ExpandedColumnCount", ns)) + 1;
			worksheet.setAttribute("ExpandedColumnCount", String.valueOf(startCol), ns);
		}

		if (ns != null) {
			cellEl.setAttribute("Index", String.valueOf(startCol), ns);
			dataEl.setAttribute("Type", "String", ns);
		} else {
			cellEl.setAttribute("Index", String.valueOf(startCol));
			dataEl.setAttribute("Type", "String");
		}

		dataEl.setText(cmt);

		cellEl.addContent(dataEl);
		row.addContent(cellEl);

		return startCol;
	}

	/**
	 * Maps each header cell's text to the data text at the same position, up to the header row's
	 * span; positions with no header cell are skipped, and a missing data cell gives an empty
	 * string.
	 */
	public Row getRow(Element sheet, int rowNum) throws Exception {
		Element hrow = getRowElement(sheet, -1);
		Row row = new Row();
		Element drow = getRowElement(sheet, rowNum);
		for (int i = 0; i < getColumnSpan(hrow); i++) {
			Element hcol = getColumnElement(hrow, i);
			if (hcol != null) {
				Element dcol = getColumnElement(drow, i);
				String header = hcol.getText();
				String value = dcol == null ? "" : dcol.getText();
				row.put(header, value);
			}
		}
		return row;
	}

	/**
	 * Returns the first Data child of the cell at zero-based position colNum, or null. The
	 * position goes up by one per cell unless Index resets it to Index minus one: cells A, then B
	 * with Index 4, put A at 0 and B at 3, so colNum 2 gives null.
	 */
	protected Element getColumnElement(Element row, int colNum) throws Exception {
		String nsPrefix = getNormalizedNamespace(row);
		List columns = XPath.selectNodes(row, nsPrefix + "Cell");

		int idx = 0;
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			Element cellElement = (Element) iter.next();
			Attribute indexAttr = cellElement.getAttribute("Index", cellElement.getNamespace());
			if (indexAttr != null) {
				idx = indexAttr.getIntValue() - 1;
			}

			if (idx > colNum) {
				return null;
			}

			if (idx >= colNum) {
				List data = XPath.selectNodes(cellElement, nsPrefix + "Data");
				return (data == null || data.size() == 0) ? null : (Element) data.get(0);
			}
			idx++;
		}

		return null;
	}

	protected Element getHeaderRow(Element sheet) throws Exception {
		return getRowElement(sheet, -1);
	}

	/**
	 * With three Row elements the count is 2: rowNum 0 maps to the second Row, 1 to the third, and
	 * 2 or more gives null.
	 */
	protected Element getRowElement(Element sheet, int rowNum) throws Exception {
		if (rowNum >= getRowCount(sheet)) { return null; }
		// Row 0 is the header; a negative row number selects it, data rows follow it.
		int tblRowIndex = rowNum >= 0 ? rowNum + 1 : 0;
		String nsPrefix = getNormalizedNamespace(sheet);
		List rows = XPath.selectNodes(sheet, nsPrefix + "Row");
		return (Element) rows.get(tblRowIndex);
	}

	protected int getColumnCount(Element row) throws Exception {
		String nsPrefix = getNormalizedNamespace(row);
		return XPath.selectNodes(row, nsPrefix + "Cell").size();
	}

	/**
	 * One past the last occupied position, following Index jumps: A, then B with Index 4, gives 4.
	 */
	private int getColumnSpan(Element row) throws Exception {
		String nsPrefix = getNormalizedNamespace(row);
		List cols = XPath.selectNodes(row, nsPrefix + "Cell");
		int idx = 0;
		for (Iterator iter = cols.iterator(); iter.hasNext();) {
			Element cellElement = (Element) iter.next();
			Attribute indexAttr = cellElement.getAttribute("Index", cellElement.getNamespace());
			if (indexAttr != null) {
				idx = indexAttr.getIntValue() - 1;
			}
			idx++;
		}
		return idx;
	}

	/**
	 * Excludes the header row and is never below zero.
	 */
	public int getRowCount(Element sheet) throws Exception {
		String nsPrefix = getNormalizedNamespace(sheet);
		List rows = XPath.selectNodes(sheet, nsPrefix + "Row");
		int count = rows.size() - 1;
		count = count >= 0 ? count : 0;
		return count;
	}

	/**
	 * The name is bound as an XPath variable, not spliced into the text, so quotes in it can't
	 * alter the query.
	 */
	public Element getSheet(String name) throws Exception {
		String nsPrefix = getNormalizedNamespace(document.getRootElement());
		StringBuilder xpath = new StringBuilder();
		xpath.append("/")
				.append(nsPrefix)
				.append("Workbook/")
				.append(nsPrefix)
				.append("Worksheet[@")
				.append(nsPrefix)
				.append("Name=$sheetName]/")
				.append(nsPrefix)
				.append("Table");
		XPath query = XPath.newInstance(xpath.toString());
		query.setVariable("sheetName", name);
		List sheet = query.selectNodes(document.getRootElement());
		return sheet.size() == 0 ? null : (Element) sheet.get(0);
	}

	/**
	 * Unprefixed XPath steps match only no-namespace elements, so an unprefixed element borrows a
	 * prefix the root declares for its URI, compared ignoring case; the result ends with a colon,
	 * or is empty.
	 */
	protected String getNormalizedNamespace(Element el) {
		Namespace ns = el.getNamespace();
		if (ns == null) return "";
		String prefix = ns.getPrefix();
		String uri = ns.getURI();

		if (prefix == null || prefix.length() == 0) {
			if (uri != null && uri.length() > 0) {
				List nsList = document.getRootElement().getAdditionalNamespaces();
				for (Iterator iter = nsList.iterator(); iter.hasNext();) {
					Namespace namespace = (Namespace) iter.next();
					String p = namespace.getPrefix();
					String u = namespace.getURI();
					if (p != null && p.length() > 0 && u != null && u.equalsIgnoreCase(uri)) {
						prefix = p;
						break;
					}
				}
			}
		}

		if (prefix == null || prefix.length() == 0) { return ""; }
		return prefix + ":";
	}

	/**
	 * Returns null for an already prefixed element or when the root declares no prefix for its
	 * URI.
	 */
	protected Namespace resolveImplicitNamespace(Element el) {
		Namespace ns = el.getNamespace();
		if (ns == null) return null;
		String prefix = ns.getPrefix();
		String uri = ns.getURI();

		if (prefix == null || prefix.length() == 0) {
			if (uri != null && uri.length() > 0) {
				List<Namespace> nsList = document.getRootElement().getAdditionalNamespaces();
				for (Namespace namespace : nsList) {
					prefix = namespace.getPrefix();
					String u = namespace.getURI();
					if (prefix != null && prefix.length() > 0 && u != null && u.equalsIgnoreCase(uri)) {
						return namespace;
					}
				}
			}
		}
		return null;
	}

	public void write(OutputStream stream) throws Exception {
		String lineSep = System.getProperty("line.separator");
		XMLOutputter outputter = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		// The platform line separator replaces the format's own.
		format.setLineSeparator(lineSep);
		outputter.setFormat(format);
		outputter.output(document, stream);
	}
}
