/*
 * Builds a script tree node from a path and name, with a database id that is set only in the
 * constructor and read through getId.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptNode;

class DBScriptNode extends ScriptNode implements DBScript {

 private static final long serialVersionUID = 6253375491066924267L;
 
 public int getId() {
  return id;
 }

 private int id;

 DBScriptNode(int id, String path, String name) {
  super(path, name);
  this.setId(id);
 }

 private void setId(int id) {
  this.id = id;
 }

}
