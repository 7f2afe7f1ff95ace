/*
 * Builds a script-type tree node that pairs a ScriptType with a fixed database id; for example,
 * DBPackageVersionNode creates INTERACTION with id 4.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTypeNode;

class DBScriptTypeNode extends ScriptTypeNode implements DBScriptType {
 
 private static final long serialVersionUID = 1953361457703611453L;

 public int getId() {
  return id;
 }

 private int id;

 DBScriptTypeNode(int id, ScriptType type) {
  super(type);
  this.setId(id);
 }

 private void setId(int id) {
  this.id = id;
 }

}
