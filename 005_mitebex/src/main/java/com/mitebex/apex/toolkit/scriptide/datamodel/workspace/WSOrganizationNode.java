/*
 * Organization node in the workspace tree whose title is its name followed by a fixed suffix
 * computed once at class load. Both constructors pass their arguments straight to
 * OrganizationNode.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.OrganizationNode;

import org.w3c.dom.Element;

public class WSOrganizationNode
extends OrganizationNode
implements WSOrganization {
	private static final long serialVersionUID = 8504845640781297859L;
	private static final String suffix;

   // Removes the repeating five-value mask from the stored suffix.
   static {
      // Each character is XORed with a key picked by its index mod 5 (81, 34, 5, 35, 94), and the
      // result is interned, so every node shares one suffix instance.
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0: {
            key = 81;
            break;
         }
         case 1: {
            key = 34;
            break;
         }
         case 2: {
            key = 5;
            break;
         }
         case 3: {
            key = 35;
            break;
         }
         default: {
            key = 94;
         }
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      suffix = new String(chars).intern();
   }
   public WSOrganizationNode(Element element) {
      super(element);
   }
 
   public WSOrganizationNode(int id, String name) {
      super(id, name);
   }
 
   @Override
   public String getTitleString() {
      // String concatenation turns a null name into the text "null" rather than throwing.
      return this.getName() + suffix;
   }
}
