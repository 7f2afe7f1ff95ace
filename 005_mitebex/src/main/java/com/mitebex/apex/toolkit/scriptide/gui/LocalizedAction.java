package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * This abstract class is meant for actions that are localized via
 * resource bundles (as opposed to being hard-wired in code).  To use this
 * class, subclasses should call {@link #setActionResource()}, which reads
 * the action's properties from the resource bundle (.properties) named by
 * the base name given to the constructor.  That method should be called by
 * the subclass's constructor.
 *
 */
abstract class LocalizedAction extends AbstractAction {
	private static final long serialVersionUID = 6063969053369639386L;
	
private String baseName;
	
	private static final String[] keys;
	static {
		// each key is stored XOR-encoded; a single-character key gets an extra XOR first
		int[] key = {113, 125, 66, 54, 19};
		String s0 = "";
		char[] c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i0 = 0; i0 < c0.length; i0++) {
			c0[i0] = (char) (c0[i0] ^
				key[i0 % 5]);
		}
		s0 = new String(c0).intern();
		String[] s = new String[14];
		s[0] = s0;
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i1 = 0; i1 < c0.length; i1++) {
			c0[i1] = (char) (c0[i1] ^
				key[i1 % 5]);
		}
		s[12] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i2 = 0; i2 < c0.length; i2++) {
			c0[i2] = (char) (c0[i2] ^
				key[i2 % 5]);
		}
		s[1] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i3 = 0; i3 < c0.length; i3++) {
			c0[i3] = (char) (c0[i3] ^
				key[i3 % 5]);
		}
		s[2] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i4 = 0; i4 < c0.length; i4++) {
			c0[i4] = (char) (c0[i4] ^
				key[i4 % 5]);
		}
		s[3] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i5 = 0; i5 < c0.length; i5++) {
			c0[i5] = (char) (c0[i5] ^
				key[i5 % 5]);
		}
		s[4] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i6 = 0; i6 < c0.length; i6++) {
			c0[i6] = (char) (c0[i6] ^
				key[i6 % 5]);
		}
		s[5] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i7 = 0; i7 < c0.length; i7++) {
			c0[i7] = (char) (c0[i7] ^
				key[i7 % 5]);
		}
		s[6] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i8 = 0; i8 < c0.length; i8++) {
			c0[i8] = (char) (c0[i8] ^
				key[i8 % 5]);
		}
		s[7] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i9 = 0; i9 < c0.length; i9++) {
			c0[i9] = (char) (c0[i9] ^
				key[i9 % 5]);
		}
		s[8] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i10 = 0; i10 < c0.length; i10++) {
			c0[i10] = (char) (c0[i10] ^
				key[i10 % 5]);
		}
		s[9] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i11 = 0; i11 < c0.length; i11++) {
			c0[i11] = (char) (c0[i11] ^
				key[i11 % 5]);
		}
		s[10] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i12 = 0; i12 < c0.length; i12++) {
			c0[i12] = (char) (c0[i12] ^
				key[i12 % 5]);
		}
		s[11] = new String(c0).intern();
		s0 = "";
		c0 = s0.toCharArray();
		if (c0.length == 1) c0[0] ^= 0x13;
		for (int i13 = 0; i13 < c0.length; i13++) {
			c0[i13] = (char) (c0[i13] ^
				key[i13 % 5]);
		}
		s[13] = new String(c0).intern();
		keys = s;
	}

	/**
	 * 
	 * @param baseName base name of the resource bundle to use when
	 *  localizing this action's properties.  Will be looked up with
	 *  US English locale.
	 *  
	 */
	protected LocalizedAction(String baseName) {
		this.baseName = baseName;
	}

	protected void setActionResource() {
		ResourceBundle bundle = ResourceBundle.getBundle(baseName, Locale.US);
		
		try {
			putValue(keys[7], KeyStroke.getKeyStroke(bundle.getString(keys[6]).trim()));
		} catch (MissingResourceException e) {
			//optional entry
		}
		
		try {
			putValue(keys[9], bundle.getString(keys[10]).trim());
		} catch (MissingResourceException e) {
			//optional entry
		}
		
		try {
			Field f = KeyEvent.class.getField(bundle.getString(keys[1]).trim());
			putValue(keys[3], f.getInt(null));
		} catch (MissingResourceException e) {
			//optional entry
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
		try {
			putValue(keys[2], bundle.getString(keys[4]).trim());
		} catch (MissingResourceException e) {
			//optional entry
		}
		
		try {
			putValue(keys[8], bundle.getString(keys[5]).trim());
		} catch (MissingResourceException e) {
			//optional entry
		}
		
		try {
			ClassLoader l = ClassLoader.getSystemClassLoader();
			String iconURL = bundle.getString(keys[11]).trim();
			URL resource = l.getResource(iconURL);
			putValue(keys[0], new ImageIcon(resource));
		} catch (MissingResourceException e) {
			//optional entry
		}
	}
}
