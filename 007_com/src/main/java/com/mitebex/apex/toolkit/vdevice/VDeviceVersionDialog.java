/*
 * Builds a fixed-size, non-resizable dialog that shows a read-only text area. The text is put
 * together from constant strings and from values read out of a properties resource on the class
 * path. A failure while reading the resource is passed to ExceptionLogging and leaves the text
 * area empty, but the area is still added, so the dialog always opens.
 */
package com.mitebex.apex.toolkit.vdevice;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceVersionDialog extends JDialog {
	private static final long serialVersionUID = 5946120756306082218L;

	private JTextArea versionTA = new JTextArea();



	public VDeviceVersionDialog() {
		// Creates a non-modal dialog with no owner and an empty title.
		this(null, "", false);
	}

	public VDeviceVersionDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			// Exceptions from the layout step are logged and printed, so the constructor still
			// returns a dialog.
			jbInit();

		} catch (Exception e) {com.mitebex.foundation.log.ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,ajc$tjp_0);
			e.printStackTrace();
		}

	}

	private void jbInit() throws Exception {
		setSize(new Dimension(384, 224));
		// With a null layout, components get no automatic placement, which is why the text area
		// gets explicit bounds below.
		getContentPane().setLayout(null);
		setResizable(false);

		InputStream resourceInp = null;
		try {
			// A missing resource gives a null stream, and the bundle constructor then fails into
			// the catch below.
			resourceInp = getClass().getClassLoader().getResourceAsStream(strings[1]);
			PropertyResourceBundle res = new PropertyResourceBundle(resourceInp);
			StringBuffer infoStr = new StringBuffer();
			infoStr.append(strings[0]);
			infoStr.append(strings[5]);
			infoStr.append(strings[3]);
			// getString throws for an absent key, which stops the text build before setText runs.
			infoStr.append(res.getString(strings[6]));
			infoStr.append("");
			infoStr.append(res.getString(strings[8]));
			infoStr.append("\n");
			infoStr.append(strings[7]);
			infoStr.append(res.getString(strings[4]));
			infoStr.append(strings[0]);
			infoStr.append(strings[9]);

			// These bounds lie inside the 384 by 224 dialog size set above.
			versionTA.setBounds(new Rectangle(0, 0, 380, 200));
			versionTA.setEditable(false);
			// Disabled, non-editable and non-focusable together keep the user from changing or
			// tabbing into the text.
			versionTA.setEnabled(false);
			versionTA.setFocusable(false);
			// Style 1 is Font.BOLD, at 11 points.
			versionTA.setFont(new java.awt.Font(strings[2], 1, 11));
			versionTA.setForeground(SystemColor.BLACK);
			versionTA.setText(infoStr.toString());
		} catch (Exception e) {com.mitebex.foundation.log.ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,ajc$tjp_1);
		} finally {
			// The stream is closed whether or not the build succeeded; a failure to close is only
			// logged.
			if (resourceInp != null) try {
				resourceInp.close();
			} catch (IOException e) {com.mitebex.foundation.log.ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,ajc$tjp_1);}
		}

		getContentPane().add(versionTA, null);
	}


	/**
	 * Texts, resource name, font name and property keys used by index; strings[10] and strings[11]
	 * feed the factory below.
	 */
	private static final String[] strings;
private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
static {
	try {
		strings = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		Factory factory = new Factory(strings[10], Class.forName(strings[11]));
		ajc$tjp_0 = factory.makeESJP(decode(""), factory.makeConstructorSig("", strings[11], decode(""), decode(""), ""), 37);
		ajc$tjp_1 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), strings[11], "", "", decode(""), decode("")), 47);
	} catch (Throwable throwable) {
		// Any failure while setting up the class is thrown on unchanged.
		throw rethrow(throwable);}
}

	// Recovers a string constant masked with a five-character XOR key; single characters carry an extra mask.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7a;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= (i % 5 == 0) ? 28 : (i % 5 == 1) ? 46 : (i % 5 == 2) ? 102 : (i % 5 == 3) ? 120 : 122;
		}
		return new String(chars).intern();
	}

	// Passes the original throwable on unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
