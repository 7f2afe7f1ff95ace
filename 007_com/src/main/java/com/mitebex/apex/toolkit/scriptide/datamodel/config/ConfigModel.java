/*
 * Loads an XML settings file once and turns its style elements into Swing attribute sets for
 * syntax colouring. The constructor requires the editor style and reads it into a base attribute
 * set and a background colour. Every other getter copies that base on each call and lays the named
 * style's values over it. getStyle finds a style as a direct child of the root, and getValue reads
 * a trimmed, non-empty value inside it.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.config;

import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.FileUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The editor settings of the IDE: the text style of the editor and of each kind of script
 * element, read from the configuration file. The file holds one element per style below its root
 * element; a style element may hold <code>font</code>, <code>size</code>, <code>bold</code>,
 * <code>italic</code> and <code>foreground</code> (colors as <code>#RRGGBB</code>), and the
 * <code>editor</code> style also <code>background</code>. A value a style leaves out is taken
 * from the <code>editor</code> style.
 */
public class ConfigModel {

	/**
	 * Style element names, matched exactly and case-sensitively against the root's direct
	 * children.
	 */
	private static final String EDITOR = "editor";
	private static final String KEYWORD = "keyword";
	private static final String OPERATOR = "operator";
	private static final String LITERAL = "literal";
	private static final String VARIABLE = "variable";
	private static final String COMMENT = "comment";
	private static final String LABEL = "label";
	private static final String PARENTHESIS = "parenthesis";
	private static final String SUBROUTINE = "subroutine";

	/**
	 * Names of the value elements inside a style element.
	 */
	private static final String FONT = "font";
	private static final String SIZE = "size";
	private static final String BOLD = "bold";
	private static final String ITALIC = "italic";
	private static final String FOREGROUND = "foreground";
	private static final String BACKGROUND = "background";

	private final Element root;
	/**
	 * The editor style is read once and serves as the base that every other style copies; this
	 * class never writes it after the constructor.
	 */
	private final SimpleAttributeSet editorAttributes;
	private final Color editorBackground;

	/**
	 * Loads the settings from the configuration file.
	 * @param file the configuration file
	 * @throws IOException if the file cannot be read or is no valid configuration
	 */
	public ConfigModel(File file) throws IOException {
		Validator.nonnull(file);
		// getStyle searches the children of this root on every getter call, so nothing beyond the
		// editor style is cached.
		root = FileUtilities.loadXML(file);
		editorAttributes = new SimpleAttributeSet();
		Element editor = getStyle(EDITOR);
		// Without an editor style there is no base for the other styles, so loading fails with an
		// IOException that names the file.
		if (editor == null) {
			throw new IOException("The configuration has no editor style: " + file);
		}
		readStyle(editor, editorAttributes);
		String background = getValue(editor, BACKGROUND);
		// A missing or blank background falls back to white; a malformed one such as "red" makes
		// Color.decode throw NumberFormatException.
		editorBackground = background == null ? Color.WHITE : parseColor(background);
	}

	public AttributeSet getEditorAttributes() {
		return editorAttributes;
	}

	public Color getEditorBackground() {
		return editorBackground;
	}

	public AttributeSet getKeywordAttributes() {
		return getAttributes(KEYWORD);
	}

	public AttributeSet getOperatorAttributes() {
		return getAttributes(OPERATOR);
	}

	public AttributeSet getLiteralAttributes() {
		return getAttributes(LITERAL);
	}

	public AttributeSet getVariableAttributes() {
		return getAttributes(VARIABLE);
	}

	public AttributeSet getCommentAttributes() {
		return getAttributes(COMMENT);
	}

	public AttributeSet getLabelAttributes() {
		return getAttributes(LABEL);
	}

	public AttributeSet getParenthesisAttributes() {
		return getAttributes(PARENTHESIS);
	}

	public AttributeSet getSubroutineAttributes() {
		return getAttributes(SUBROUTINE);
	}

	// the editor style with the values of the named style laid over it
	private AttributeSet getAttributes(String style) {
		// A new copy is built on each call, so changes to it reach neither the editor set nor
		// later calls; e.g. a keyword style holding only bold true keeps the editor's font, size
		// and colour and differs only in being bold.
		SimpleAttributeSet attributes = new SimpleAttributeSet(editorAttributes);
		Element element = getStyle(style);
		// A missing style element yields a plain copy of the editor style.
		if (element != null) {
			readStyle(element, attributes);
		}
		return attributes;
	}

	private Element getStyle(String style) {
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element children count, so text and comment nodes between the styles are
			// skipped; when a name repeats, the first match wins.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(style)) {
				return (Element) child;
			}
		}
		return null;
	}

	private static void readStyle(Element style, SimpleAttributeSet attributes) {
		String value = getValue(style, FONT);
		if (value != null) {
			StyleConstants.setFontFamily(attributes, value);
		}
		value = getValue(style, SIZE);
		if (value != null) {
			// A non-numeric size throws NumberFormatException; Boolean.parseBoolean below turns
			// anything but "true" (in any case) into false rather than failing.
			StyleConstants.setFontSize(attributes, Integer.parseInt(value));
		}
		value = getValue(style, BOLD);
		if (value != null) {
			StyleConstants.setBold(attributes, Boolean.parseBoolean(value));
		}
		value = getValue(style, ITALIC);
		if (value != null) {
			StyleConstants.setItalic(attributes, Boolean.parseBoolean(value));
		}
		value = getValue(style, FOREGROUND);
		if (value != null) {
			StyleConstants.setForeground(attributes, parseColor(value));
		}
	}

	private static String getValue(Element style, String name) {
		// getElementsByTagName searches all descendants, so the first element with that name at
		// any depth under the style is used.
		NodeList children = style.getElementsByTagName(name);
		if (children.getLength() == 0) {
			return null;
		}
		String value = children.item(0).getTextContent().trim();
		// Text that is only whitespace counts as absent, so the caller keeps the value the style
		// inherited.
		return value.length() == 0 ? null : value;
	}

	private static Color parseColor(String value) {
		// Color.decode reads "#RRGGBB" as a hexadecimal number, e.g. "#FF0000" gives red; it also
		// accepts 0x-prefixed and plain decimal numbers.
		return Color.decode(value);
	}
}
