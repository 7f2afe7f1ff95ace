/*
 * Builds a script package tree node from a name, package type and label, with a database id
 * exposed through getId.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackageNode;

class DBScriptPackageNode extends ScriptPackageNode implements DBScriptPackage {
 
 private static final long serialVersionUID = -6647669211054426957L;

 public int getId() {
  return id;
 }

 /**
  * This field is package-private, so same-package code can change the id after construction.
  */
 int id;

 DBScriptPackageNode(int id, String name, ScriptPackageType type, String label) {
  super(name, type, label);
  this.setId(id);
 }

 private void setId(int id) {
  this.id = id;
 }

}
