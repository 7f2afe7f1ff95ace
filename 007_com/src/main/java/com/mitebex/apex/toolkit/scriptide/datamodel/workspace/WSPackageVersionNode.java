/*
 * A workspace package-version node that, when built from values, fills itself with script-type
 * children chosen by the package type. The element constructor adds no children in this class.
 * getTitleString appends the fixed suffix strings[0] to the parent's name.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersionNode;

import org.w3c.dom.Element;

class WSPackageVersionNode extends PackageVersionNode implements
		WSPackageVersion {

	private static final String[] strings;

	public WSPackageVersionNode(Long versionId, String internalVersion,
			ScriptPackageVersionStatus status, String importedBy,
			ScriptPackageType type) {
		super(versionId, internalVersion, status, importedBy, type);
		int flag = WorkspaceModel.z;
		// A null type makes the switch throw NullPointerException; a type not listed adds no
		// children.
		switch (type) {
		// With flag zero, BUSINESS gets exactly PROCESS, HANDLER, PRESENTATION and INTERACTION.
		case BUSINESS:
			createBusinessScriptTypes();
			if (flag != 0) {
				createPhoneCalloutScriptTypes();
				createCallInScriptTypes();
			}
			break;
		case CALLOUT:
			createPhoneCalloutScriptTypes();
			if (flag != 0) {
				createCallInScriptTypes();
			}
			break;
		case CALLIN:
			createCallInScriptTypes();
			break;
		}
	}

	public WSPackageVersionNode(Element element) {
		super(element);
	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public String getTitleString() {
		return new StringBuilder(String.valueOf(super.getName())).append(strings[0]).toString();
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

	static {
		// Runs at class load, before any instance can call getTitleString.
		strings = new String[] { decode(toChars("")), decode(toChars("")),
				decode(toChars("")) };
	}

	// First step of unmasking a string constant: single-character values get an extra mask.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			// Only one-character inputs get this extra 0x7e mask.
			chars[0] ^= 0x7e;
		}
		return chars;
	}

	// Second step of unmasking a string constant: applies a repeating five-value mask.
	private static String decode(char[] chars) {
		// Position i uses key number i % 5, so index 5 reuses key 70.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 70;
				break;
			case 1:
				key = 125;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 126;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
