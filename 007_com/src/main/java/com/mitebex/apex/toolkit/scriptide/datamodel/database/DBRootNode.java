/*
 * Builds the database script tree's root node, which has no database id. Every getId call throws
 * IllegalStateException with a message decoded once at class load. The decoding XORs each
 * character with a key that cycles through five values.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.RootNode;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;

class DBRootNode extends RootNode implements DBRoot {

 private static final String TEXT = decode("");

 DBRootNode(String name) {
  super(name);
 }

 private static final long serialVersionUID = -8923057158409293857L;
 
 public int getId() {
  throw StandardExceptions.newInstance(IllegalStateException.class, TEXT);
 }

 // Text constant is stored XOR-encoded and decoded once at class load
 private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  int i = 0;
  do {
   chars[i] ^= keyAt(i);
   i++;
  } while (i < chars.length);
  return new String(chars).intern();
 }

 /**
  * The index wraps every five characters, so index 6 maps to case 1, which is 22.
  */
 private static int keyAt(int index) {
  switch (index % 5) {
  case 0:
   return 66;
  case 1:
   return 22;
  case 2:
   return 108;
  case 3:
   return 108;
  default:
   return 77;
  }
 }

}
