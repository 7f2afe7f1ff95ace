package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptNode;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The concrete implementation for a workspace script element.
 */
class WSScriptNode extends ScriptNode implements WSScript {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 6964376570462169825L; 

	/**
	 * Creates a new workspace script node.
	 * @param name The name.
	 * @param endpoint The endpoint.
	 * @param path The path to source (validated as a file path).
	 * @param encoding The encoding (never null or empty).
	 * @param lastValidated The date last validated (not null).
	 */
	public WSScriptNode(String name, String endpoint, File path, String encoding, Date lastValidated) {
		super(name, endpoint);
		setCodePath(path);
		setEncoding(encoding);
		setLastValidated(lastValidated);
	}

	public WSScriptNode(Element element) {
		super(element);
	}

	public void setCodePath(File path) {
		Validator.filePath(path);
		setProperty(Localization.getXMLTag(STRINGS[2]), path.getAbsolutePath());
		this.path = path;
	}

	public void setEncoding(String encoding) {
		Validator.nonempty(encoding);
		setProperty(Localization.getXMLTag(STRINGS[1]), encoding);
	}

	public void setLastValidated(Date lastValidated) {
		Validator.nonnull(lastValidated);
		setProperty(Localization.getXMLTag(STRINGS[0]), Settings.getTimestampFormat().format(lastValidated));
		this.lastValidated = lastValidated;
	}

	@Override
	public File getCodePath() {
		if (path == null) {
			path = new File(getProperty(Localization.getXMLTag(STRINGS[2])));
		}
		return path;
	}

	@Override
	public String getEncoding() {
		String s = getProperty(Localization.getXMLTag(STRINGS[1]));
		return s;
	}

	@Override
	public Date getLastValidated() {
		if (lastValidated == null) {
			try {
				lastValidated = Settings.getTimestampFormat().parse(getProperty(Localization.getXMLTag(STRINGS[0])));
			} catch (ParseException e) {
				throw StandardExceptions.newInstance(RuntimeException.class, STRINGS[3],
						getProperty(Localization.getXMLTag(STRINGS[0])));
			}
		}
		return lastValidated;
	}

	private File path;
	private Date lastValidated;

	@Override
	public String getTitleString() {
		return this.getName();
	}

	// Encoded keys for the last-validated, encoding and code path XML tags, and the parse error message.
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2f;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 47;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
