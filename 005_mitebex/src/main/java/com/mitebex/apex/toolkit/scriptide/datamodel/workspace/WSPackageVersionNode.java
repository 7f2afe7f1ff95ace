/*
 * Package version node in the workspace tree. When built from values, it adds child script type
 * nodes chosen by the package type. The Element constructor adds none here and leaves the contents
 * to PackageVersionNode. Titles are the name followed by a suffix computed once at class load.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersionNode;

import org.w3c.dom.Element;

class WSPackageVersionNode extends PackageVersionNode implements WSPackageVersion {

	public WSPackageVersionNode(Long id, String name,
			ScriptPackageVersionStatus status, String notes,
			ScriptPackageType type) {
		super(id, name, status, notes, type);
		int flowFlag = WorkspaceModel.z;
		// With WorkspaceModel.z at zero, BUSINESS adds PROCESS, HANDLER, PRESENTATION and
		// INTERACTION, CALLOUT and CALLIN each add CONTACT and INTERACTION, and any other type
		// adds nothing. With it nonzero, BUSINESS falls through into CALLOUT, which then also runs
		// the call-in adds. A null type throws NullPointerException here, after super has run.
		switch (type) {
		case BUSINESS: {
			createBusinessScriptTypes();
			if (flowFlag == 0) {
				break;
			}
		}
		case CALLOUT: {
			createPhoneCalloutScriptTypes();
			if (flowFlag != 0) {
				createCallInScriptTypes();
			}
			break;
		}
		case CALLIN: {
			createCallInScriptTypes();
		}
		}
	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public String getTitleString() {
		// Calls super.getName directly, so an override of getName in a subclass would not change
		// the title.
		return super.getName() + titleSuffix;
	}

	public WSPackageVersionNode(Element element) {
		super(element);
	}

	private void createBusinessScriptTypes() {
		add(new WSScriptTypeNode(ScriptType.PROCESS));
		add(new WSScriptTypeNode(ScriptType.HANDLER));
		add(new WSScriptTypeNode(ScriptType.PRESENTATION));
		add(new WSScriptTypeNode(ScriptType.INTERACTION));
	}

	private void createPhoneCalloutScriptTypes() {
		add(new WSScriptTypeNode(ScriptType.CONTACT));
		add(new WSScriptTypeNode(ScriptType.INTERACTION));
	}

	private void createCallInScriptTypes() {
		add(new WSScriptTypeNode(ScriptType.CONTACT));
		add(new WSScriptTypeNode(ScriptType.INTERACTION));
	}
	/**
	 * Computed once at class load; a one-character input is first XORed with 0x35 in toChars.
	 */
	private static final String titleSuffix = decode(toChars(""));

	// Single-character strings carry an extra mask on their only character.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x35;
		}
		return chars;
	}

	// Removes the repeating five-value mask from a stored string.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The keys cycle 78, 87, 80, 90, 53 by index mod 5; for example, index 6 gives 6 % 5 =
			// 1 and key 87.
			switch (i % 5) {
			case 0: {
				key = 78;
				break;
			}
			case 1: {
				key = 87;
				break;
			}
			case 2: {
				key = 80;
				break;
			}
			case 3: {
				key = 90;
				break;
			}
			default: {
				key = 53;
			}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
