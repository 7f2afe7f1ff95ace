package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLProperties;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Element;

/**
 * Superclass for all nodes used in the <code>ScriptTree</code>.
 * 
 * This provides common functionality for adding nodes and searching the tree,
 * while implementing the common <code>XMLable</code> and
 * <code>TreeNode</code> interfaces.  It is also assumed that a <code>Node</code>
 * will have a human-readable name that is unique within the subtree
 * shared by all of its siblings.
 * 
 * @see XMLable
 */
public abstract class Node extends DefaultMutableTreeNode implements Cloneable, XMLable {
   private XMLProperties properties;
   private NodeComparator comparator = new NodeComparator();
   
   public abstract String getName();
   public abstract void setName(String name);
   
   /**
    * Determine whether this node has an immediate child of the given name.
    * @param name  name of the child to search for
    * @param exclude a node to exclude from the search
    *                (not counted even if its name matches)
    * @return      true if a child node has the given name
    */
   public boolean hasChildByName(String name, Node exclude) {
      Validator.nonnull(name);
      Node thisChild;
      Enumeration children = this.children();
      while (children.hasMoreElements()) {
         thisChild = (Node) children.nextElement();
         if (thisChild != exclude) { 
            if (thisChild.getName().equalsIgnoreCase(name)) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Determine whether this node has a grandchild (a child of one of
    * its children) of the given name.  
    * @param name  name of the grandchild to search for
    * @param exclude a node to exclude from the search
    *                (not counted even if its name matches)
    * @return      true if a grandchild node has the given name
    */
   public boolean hasGrandchildByName(String name, Node exclude) {
      Node thisChild;
      Validator.nonnull(name);
      Enumeration children = this.children();
      Enumeration grandchildren;
      while (children.hasMoreElements()) {
         thisChild = (Node) children.nextElement();
         grandchildren = thisChild.children();
         while (grandchildren.hasMoreElements()) {
            thisChild = (Node) grandchildren.nextElement();
            if (thisChild != exclude) { 
               if (thisChild.getName().equalsIgnoreCase(name)) {
                  return true;
               }
            }
         }
      }
      return false;
   }
   
   /**
    * Return (if one exists) an immediate child of this node that
    * has the given name.
    * @param name the name to search for
    * @return the node that matches the name
    * @throws IllegalArgumentException if no child has the given name
    */
   public Node getChildByName(String name) {
      Node thisChild;
      Validator.nonnull(name);
      Enumeration children = this.children();
      while (children.hasMoreElements()) {
         thisChild = (Node) children.nextElement();
         if (thisChild.getName().equalsIgnoreCase(name)) {
            return thisChild;
         }
      }
      throw StandardExceptions.newInstance(
            IllegalArgumentException.class, 
            strings[1], name);
   }

   /**
    * Return (if one exists) a grandchild (a child of one of 
    * its children) that has the given name.
    * @param name the name to search for
    * @return the node that matches the name
    * @throws IllegalArgumentException if no grandchild has the given name
    */
   public Node getGrandchildByName(String name) {
      Node thisChild;
      Validator.nonnull(name);
      Enumeration children = this.children();
      Enumeration grandchildren;
      while (children.hasMoreElements()) {
         thisChild = (Node) children.nextElement();
         grandchildren = thisChild.children();
         while (grandchildren.hasMoreElements()) {
            thisChild = (Node) grandchildren.nextElement();
            if (thisChild.getName().equalsIgnoreCase(name)) {
               return thisChild;
            }
         }
      }
      throw StandardExceptions.newInstance(
            IllegalArgumentException.class, 
            strings[0], name);
   }
   
   /**
    * Return a suggested name for the new node that will not 
    * conflict with any of its siblings's names.
    * @param baseName the basename to try to use
    * @param exclude a node to exclude from the search
    *                (not counted even if its value matches)
    * @return baseName if no conflict, or baseName with an integer suffix
    */
   public String getUniqueChildName(String baseName, Node exclude) {
      int maxInt = 0;
      int suffixInt;
      Node thisChild;
      Validator.nonnull(baseName);
      if (hasChildByName(baseName, exclude)) {
         Enumeration children = this.children();
         while (children.hasMoreElements()) {
            thisChild = (Node) children.nextElement();
            if (thisChild != exclude && 
                  thisChild.getName().length() > (baseName.length()+1)) {
                if ( thisChild.getName().substring(0, baseName.length()).equalsIgnoreCase(baseName) ) {
                   try {
                      suffixInt = Integer.valueOf( 
                            thisChild.getName().substring(baseName.length()+1) );
                      if (suffixInt > maxInt) {
                         maxInt = suffixInt;
                      }
                   } catch (NumberFormatException e) {
                        // skip this child and don't increment the max
                        ExceptionLogging.aspectOf()
                              .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                   }
                }
            }
         }               
         return baseName + " " + (maxInt+1);
      } else {
         return baseName;
      }
   }
   
   /**
    * Return a name for the new node that will not conflict with any
    * of its siblings's names.  All matching with the base name is case-
    * insensitive, but the value of the base name will not be modified.
    * @param baseName the basename to try to use
    * @param exclude a node to exclude from the search
    *                (not counted even if its value matches)
    * @return baseName or baseName with an integer suffix
    */
   public String getUniqueGrandchildName(String baseName, Node exclude) {
      int maxInt = 0;
      int suffixInt;
      Node thisChild;
      Enumeration children, grandchildren;
      Validator.nonnull(baseName);
      if (hasGrandchildByName(baseName, exclude)) {
         children = this.children();
         while (children.hasMoreElements()) {
            grandchildren = ((Node) children.nextElement()).children();
            while (grandchildren.hasMoreElements()) {
               thisChild = (Node) grandchildren.nextElement();
               if (     (thisChild != exclude) && 
                        (thisChild.getName().length() > (baseName.length()+1))) {
                  if ( thisChild.getName().substring(0, baseName.length()).equalsIgnoreCase(baseName) ) {
                     try {
                        suffixInt = Integer.valueOf( 
                              thisChild.getName().substring(baseName.length()+1) );
                        if (suffixInt > maxInt) {
                           maxInt = suffixInt;
                        }
                     } catch (NumberFormatException e) {
                           // skip this child and don't increment the max
                           ExceptionLogging.aspectOf()
                                 .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
                     }
                  }
               }
            }
         }
         return baseName + " " + (maxInt+1);
      } else {
         return baseName;
      }
   }
   
   /**
    * Return a clone of the entire subtree for which
    * this node is the root.
    * @return a clone of the entire subtree
    */
   public Node cloneSubtree() {
      Node newNode = (Node) this.clone();
      Enumeration children = this.children();    
      while (children.hasMoreElements()) {
         newNode.add( ((Node)children.nextElement()).cloneSubtree() );
      }
      return newNode;
   }
   
   /**
    * Clone this node and all of its children, and each of its
    * ancestors (without their other children).  Useful when searching
    * the tree when starting from arbitrary nodes.
    * @return a clone of the branch, starting at the root 
    */
   public Node cloneBranch() {
      Node newNode = this.cloneSubtree();
      Node parent = (Node) this.getParent();
      while (parent != null) {
         Node parentClone = (Node)parent.clone();
         parentClone.add(newNode);
         newNode = parentClone;
         parent = (Node) parent.getParent();
      }
      return newNode;
   }
   
   /**
    * Make a clone of this node.
    * @return a clone of this node
    */
   public Object clone() {
   	Node newNode = (Node) super.clone();
      newNode.properties = (XMLProperties)(properties.clone());
      return newNode;
   }

   /**
    * Return an XML representation of this node.
    * @return the XML rep of this node
    */
   public String toXML() {
      return properties.toXML();
   }
   
   /**
    * Write an XML rep of this node to the given writer.
    * @param outWriter The writer to use to write the XML.
    * @throws IOException  An I/O error occurred writing the XML.
    */
   public void toXML(Writer outWriter) throws IOException {
      properties.toXML(outWriter);
   }
   
   /**
    * Construct a new Node with an empty property map.
    * @param allowsChildren true if children are allowed
    */
   protected Node(boolean allowsChildren) {
      super(null, allowsChildren);
      properties = new XMLProperties(true);
   }
   
   /**
    * Construct a new Node from the XML in the given element.
    * @param node the XML node to parse
    * @param allowsChildren true if children are allowed
    */
   protected Node(Element node, boolean allowsChildren) {
      super(null, allowsChildren);
      properties = new XMLProperties(node, true);
   }
   
   /**
    * Return the property whose name matches the given string.
    * @return the property value
    */
   protected String getProperty(String name) {
      return properties.getProperty(name);
   }
   
   /**
    * Sets the value of the given property.
    * @param name the name of the property
    * @param value the value of the property
    */
   protected void setProperty(String name, String value) {
      properties.setProperty(name, value);
   }
   
   /**
    * Inserts the given child node in alphabetical order,
    * case-insensitively.
    * @param childNode the child node to add to this parent
    */
   public void add(MutableTreeNode childNode) {
      int childIndex;
      if ( (childNode != null) && (childNode.getParent() == this) ) {
         remove(childNode);
      }
      if (children == null) {
         childIndex = 0;
         if (z) {
            childIndex = Collections.binarySearch(children, childNode, comparator);
         }
      } else {
         childIndex = Collections.binarySearch(children, childNode, comparator);
      }
      if (childIndex < 0) {
         childIndex = (0 - childIndex) - 1;
      }
      this.insert(childNode, childIndex);
   }

   /**
    * Adds the given node to the end of the list of children 
    * (not in alphabetical order).
    * 
    * @param childNode new child node to add to this parent
    */
   public void append(MutableTreeNode childNode) {
      if (children == null) {
         this.insert(childNode, 0);
         if (!z) { return; }
      }
      this.insert(childNode, children.size());
   }
   
   /**
    * Finds the insertion point (a la <code>Collections.binarySearch()</code>)
    * for the given node.  If the node is already a child of this node,
    * it is removed first.
    * @param childNode new child node 
    * @return the suggested index for the node
    */
   public int findIndex(Node childNode) {
      int childIndex = 0;
      if ( (childNode != null) && (childNode.getParent() == this) ) {
         remove(childNode);
      }
      if (children == null) {
         childIndex = 0;
         if (z) {
            childIndex = Collections.binarySearch(children, childNode, comparator);
         }
      } else {
         childIndex = Collections.binarySearch(children, childNode, comparator);
      }
      if (childIndex < 0) {
         childIndex = (0 - childIndex) - 1;
      }
      return childIndex;
   }

   /**
    * Sort the children of this node using the given order.
    * It is assumed that the children will be sorted by name.
    * @param newOrder an array of the children (this node's
    *                 children will be removed and added
    *                 in the given order)
    */
   protected void sortChildren(Object[] newOrder) {
      int i, len;
      len = newOrder.length;
      if (len > 0) {
		   for (i=0; i<len; i++) {
			   this.remove( (MutableTreeNode) newOrder[i]);
         }
		   for (i=0; i<len; i++) {
			   this.add((MutableTreeNode) newOrder[i]);
         }
      }
   }

   // Masked string table and AspectJ join points

   private static final String[] strings;
   private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
   private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;

   /** Flag consulted by the insertion methods; normally false. */
   public static boolean z;

   static {
      try {
         strings = new String[] {
               charsToString(xorChars("")),
               charsToString(xorChars("")),
               charsToString(xorChars("")),
               charsToString(xorChars(""))
         };
         final Factory factory = new Factory(strings[3], Class.forName(strings[2]));
         ajc$tjp_0 = factory.makeESJP(charsToString(xorChars("")), factory.makeMethodSig("", charsToString(xorChars("")), strings[2], charsToString(xorChars("")), charsToString(xorChars("")), "", charsToString(xorChars(""))), 200);
         ajc$tjp_1 = factory.makeESJP(charsToString(xorChars("")), factory.makeMethodSig("", charsToString(xorChars("")), strings[2], charsToString(xorChars("")), charsToString(xorChars("")), "", charsToString(xorChars(""))), 257);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // Unmasks the first character of a one-character string; longer strings are returned unchanged
   private static char[] xorChars(final String in) {
      final char[] chars = in.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length >= 2) {
            return chars;
         }
      } while (length == 0);
      chars[0] ^= 0x4d;
      return chars;
   }

   // Unmasks each character with a key cycling over five values
   private static String charsToString(final char[] chars) {
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0: {
               key = 47;
               break;
            }
            case 1: {
               key = 36;
               break;
            }
            case 2: {
               key = 116;
               break;
            }
            case 3: {
               key = 118;
               break;
            }
            default: {
               key = 77;
               break;
            }
         }
         chars[i] ^= key;
         i++;
      } while (i < chars.length);
      return new String(chars).intern();
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
