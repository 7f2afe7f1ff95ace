/*
 * Builds a package version tree node that keeps its database id and fills in its own script-type
 * children when it is constructed. The package type chooses the children. BUSINESS gets four
 * children, with ids 0, 1, 2 and 4. CALLOUT and CALLIN each get CONTACT with id 5 and INTERACTION
 * with id 4. Any other type gets no children.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersionNode;

class DBPackageVersionNode extends PackageVersionNode implements DBPackageVersion {

 public int getId() {
  return id;
 }

 /**
  * This field is package-private, so same-package code can reassign it after construction.
  */
 int id;

 DBPackageVersionNode(int id, Long orgId, String name, ScriptPackageVersionStatus status, String version, ScriptPackageType packageType) {
  super(orgId, name, status, version, packageType);
  this.setId(id);
  // A switch on a null enum throws NullPointerException, so packageType must not be null.
  switch (packageType) {
  case BUSINESS:
   createBusinessScriptTypes();
   break;
  case CALLOUT:
   createPhoneCalloutScriptTypes();
   break;
  case CALLIN:
   createCallInScriptTypes();
   break;
  }
 }

 private void setId(int id) {
  this.id = id;
 }

 private void createBusinessScriptTypes() {
  this.add(new DBScriptTypeNode(0, ScriptType.PROCESS));
  this.add(new DBScriptTypeNode(1, ScriptType.HANDLER));
  this.add(new DBScriptTypeNode(2, ScriptType.PRESENTATION));
  // Ids are fixed per ScriptType rather than numbered in sequence. INTERACTION is 4 in every set,
  // and 3 is never used.
  this.add(new DBScriptTypeNode(4, ScriptType.INTERACTION));
 }

 private void createPhoneCalloutScriptTypes() {
  this.add(new DBScriptTypeNode(5, ScriptType.CONTACT));
  this.add(new DBScriptTypeNode(4, ScriptType.INTERACTION));
 }

 private void createCallInScriptTypes() {
  this.add(new DBScriptTypeNode(5, ScriptType.CONTACT));
  this.add(new DBScriptTypeNode(4, ScriptType.INTERACTION));
 }
}
