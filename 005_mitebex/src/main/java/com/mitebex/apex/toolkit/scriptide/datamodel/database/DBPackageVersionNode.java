/*
 * Builds a script-tree package-version node that also carries a database id. It fills its children
 * with script-type nodes chosen by the package type.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersionNode;

class DBPackageVersionNode extends PackageVersionNode implements DBPackageVersion {

    @Override
	public int getId() {
		return id;
	}
	
	DBPackageVersionNode(int id, Long versionId, String label, ScriptPackageVersionStatus status, String type, ScriptPackageType packageType) {
		super(versionId, label, status, type, packageType);
		
		setId(id);
				
		// BUSINESS gets four children, while CALLIN and CALLOUT get the same two. Any other
		// constant adds none, and a null packageType makes the switch throw NullPointerException.
		switch (packageType) {

		case BUSINESS:
			createBusinessScriptTypes();
			break;

		case CALLIN:
			createCallInScriptTypes();
			break;

		case CALLOUT:
			createPhoneCalloutScriptTypes();
			break;

		}
		
	}
	
	private void setId(int id) {
		this.id = id;
	}

	private void createBusinessScriptTypes() {
	    add(new DBScriptTypeNode(0, ScriptType.PROCESS));
	    add(new DBScriptTypeNode(1, ScriptType.HANDLER));
	    add(new DBScriptTypeNode(2, ScriptType.PRESENTATION));    
	    add(new DBScriptTypeNode(4, ScriptType.INTERACTION));	    
	}

	private void createPhoneCalloutScriptTypes() {
		add(new DBScriptTypeNode(5, ScriptType.CONTACT));
	    add(new DBScriptTypeNode(4, ScriptType.INTERACTION));
	}
	
	private void createCallInScriptTypes() {
		add(new DBScriptTypeNode(5, ScriptType.CONTACT));
	    add(new DBScriptTypeNode(4, ScriptType.INTERACTION));
	}
	
    /**
     * Package-private and set only through setId in the constructor; getId returns it unchanged.
     */
    int id;
}
