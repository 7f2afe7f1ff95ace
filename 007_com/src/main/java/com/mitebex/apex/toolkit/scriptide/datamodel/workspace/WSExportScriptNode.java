/*
 * A workspace script node copied from another, whose XML form also carries the script's source
 * text read from its code path. toXML(Writer) writes the parent's XML first, then a localized tag
 * with the file contents copied between string constants, and flushes. toXML() runs the same into
 * a StringWriter and turns an IOException into a RuntimeException after passing it to
 * ExceptionLogging. The static block builds the string table and join point those methods rely on;
 * a failure there fails class loading.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WSExportScriptNode extends WSScriptNode {

	private static final long serialVersionUID = 6063468986026319470L;

	/**
	 * Static location handed to ExceptionLogging when toXML() catches an IOException.
	 */
	private static final JoinPoint.EnclosingStaticPart joinPoint;

	/**
	 * Filled in the static block; indexes 0 to 3 are written by toXML(Writer), 4 and 5 build the
	 * join point.
	 */
	private static final String[] strings;

	/**
	 * A null argument throws NullPointerException while the super arguments are evaluated.
	 */
	public WSExportScriptNode(WSScriptNode wsScriptNode) {
		super(wsScriptNode.getName(), wsScriptNode.getNotes(), wsScriptNode
				.getCodePath(), wsScriptNode.getEncoding(), wsScriptNode
				.getLastValidated());
	}

	@Override
	public String toXML() {
		StringWriter out = new StringWriter();
		try {
			// Delegating keeps both forms producing the same text.
			toXML(out);
		} catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
			// Wrapping lets callers of the no-argument form skip handling IOException.
			RuntimeException wrapper = StandardExceptions.newInstance(
					RuntimeException.class, e.getMessage());
			throw wrapper;
		}
		return out.toString();
	}

	@Override
	public void toXML(Writer out) throws IOException {
		int flag = WorkspaceModel.z;
		// Parent output goes straight to out first; the export section is appended after it.
		super.toXML(out);
		// Text written here reaches out only at the flush below, so if copying throws, the
		// buffered part is lost.
		BufferedWriter bufferedOut = new BufferedWriter(out);
		bufferedOut.write("");
		bufferedOut.write(Localization.getXMLTag(strings[2]));
		bufferedOut.write("");
		bufferedOut.write(strings[3]);
		BufferedReader code = FileUtilities.getFileReader(getCodePath(),
				getEncoding());
		try {
			TextUtilities.copy(code, bufferedOut);
		} finally {
			code.close();
		}
		bufferedOut.write(strings[1]);
		bufferedOut.write(strings[0]);
		// The same localized tag from strings[2] opens and closes the section.
		bufferedOut.write(Localization.getXMLTag(strings[2]));
		bufferedOut.write("");
		// Required because bufferedOut is never closed; closing it would also close out.
		bufferedOut.flush();
		if (flag != 0)
			Validator.z = (!Validator.z);
	}

	static {
		try {
			strings = new String[] { decode(toChars("")), decode(toChars("")),
					decode(toChars("")), decode(toChars("")),
					decode(toChars("")), decode(toChars("")) };
			// Class.forName needs strings[5] to name a loadable class, or initialization fails.
			Factory localFactory = new Factory(strings[4], Class.forName(strings[5]));
			joinPoint = localFactory.makeESJP(decode(toChars("")),
					localFactory.makeMethodSig("", decode(toChars("")), strings[5], "", "", "", decode(toChars(""))), 40);
		} catch (Throwable thrown) {
			// A non-Error throwable leaving a static initializer surfaces as
			// ExceptionInInitializerError, and the class becomes unusable.
			throw rethrow(thrown);
		}
	}

	// First step of unmasking a string constant: single-character values get an extra mask.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x14;
		}
		return chars;
	}

	// Second step of unmasking a string constant: applies a repeating five-value mask.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 86;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 85;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the return type
		// lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
