/*
 * Base class for Swing actions whose properties come from a resource bundle that the subclass
 * names. The constructor only stores the bundle name. When a subclass calls `setActionResource`,
 * the bundle is loaded for the US locale and up to six entries are copied into the action: an
 * accelerator keystroke, a mnemonic, an icon and three text values. Property names and bundle keys
 * all come from a static table of decoded strings. A missing entry is logged and skipped, but a
 * mnemonic that names no `KeyEvent` field is logged and rethrown.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

abstract class LocalizedAction extends AbstractAction {

	private static final long serialVersionUID = 6063969053369639386L;

	/**
	 * Base name of the resource bundle passed to `ResourceBundle.getBundle`.
	 */
	private String baseName;
	/**
	 * Join-point static part handed to the exception-logging aspect with every caught exception.
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final String[] strings;

	static {
		// Fourteen decoded strings. Indices 12 and 13 set up the AspectJ `Factory`, and the rest
		// name bundle keys and action property keys.
		strings = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
		};
		try {
			Factory factory = new Factory(strings[12], Class.forName(strings[13]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), strings[13], "", "", "", decode(prepare(""))), 48);
		}
		catch (ClassNotFoundException e) {
			// `sneakyThrow` throws the exception itself. The `throw` here only lets definite
			// assignment treat `ajc$tjp_0` as set on every path.
			throw LocalizedAction.<RuntimeException>sneakyThrow(e);
		}
	}

	protected LocalizedAction(String baseName) {
		this.baseName = baseName;
	}
	
	protected void setActionResource() {
		// The locale is always US, whatever the default locale. A missing bundle throws
		// `MissingResourceException` here, outside any catch.
		ResourceBundle resources = ResourceBundle.getBundle(baseName, Locale.US);
		try {
			// An unparsable keystroke string makes `getKeyStroke` return null, and null is then
			// stored.
			putValue(strings[2], KeyStroke.getKeyStroke(resources.getString(strings[10]).trim()));
		} 
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		try {
			putValue(strings[11], resources.getString(strings[4]).trim());
		} 
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		try {
			// The resource holds the name of a `KeyEvent` constant, such as "VK_S". Reflection
			// reads its static int value, which is why `getInt` takes null.
			Field mnemonicKey = KeyEvent.class.getField(resources.getString(strings[8]).trim());
			putValue(strings[5], mnemonicKey.getInt(null));
		}
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		catch (NoSuchFieldException e) {
			// Unlike a missing entry, a bad field name aborts the whole call after it is logged.
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			throw new RuntimeException(e);
		}
		try {
			putValue(strings[6], resources.getString(strings[1]).trim());
		}
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		try {
			putValue(strings[9], resources.getString(strings[3]).trim());
		}
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		try {
			// The icon path is resolved through the system class loader, not this class's own
			// loader.
			putValue(strings[0], new ImageIcon(ClassLoader.getSystemClassLoader().getResource(resources.getString(strings[7]).trim())));
		}
		catch (MissingResourceException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
	}

	// First step of reversing the string obfuscation: single-character strings get an extra mask
	private static char[] prepare(String s) {
		// A one-character string gets an extra XOR on its only character. Strings of any other
		// length are passed through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x13;
		}
		return chars;
	}

	// Second step of reversing the string obfuscation
	private static String decode(char[] chars) {
		// XORs the array in place with a mask chosen by position modulo 5, then interns the
		// result.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 76;
				break;
			case 2:
				mask = 13;
				break;
			case 3:
				mask = 46;
				break;
			default:
				mask = 19;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

	// Rethrows a checked exception from the static initializer without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the original Throwable propagate unwrapped. The method never
		// returns a value.
		throw (T) thrown;
	}
	
}
