/*
 * Writes and reads XML files for two model shapes: a flat PersistableCollection and a recursive
 * PersistableTree. Each model supplies tag names, attribute text and item construction, while
 * items write their own content through XMLable.toXML. Saving writes markup by hand into the
 * writer from FileUtilities.getXStreamFileWriter and closes it in a finally block; loading parses
 * the file with FileUtilities.loadXML and rebuilds items through newInstance. A tree element holds
 * a properties element followed by an optional children element, and loadSubtree relies on that
 * order. Closing tags and attribute separators come from the strings table built at class
 * initialization.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***********************************************************************************************************************
 * Save and load operations for the domain model.
 **********************************************************************************************************************/

public class FilePersister
{


   public static void save(PersistableCollection collection, File file, String m0, String m1, String m2) throws IOException
   {
      Validator.nonnull(collection);
      
      // m0, m1 and m2 are passed unchanged to the writer factory; this class does not read them.
      BufferedWriter writer = com.mitebex.foundation.utility.FileUtilities.getXStreamFileWriter(file, m0, m1, m2);
      
      try
      {
         // The collection tag wraps one element per item, and each item element carries the
         // model's tag and attribute text around the item's own toXML output.
         writer.write("<");
         writer.write(collection.getCollectionTag());
         writer.write(">");
         
         for (Enumeration i = collection.getItems(); i.hasMoreElements();)
         {
            XMLable item = (XMLable) i.nextElement();

            writer.write("<");
            writer.write(collection.getTag(item));

            String attributes = collection.getAttributes(item);
            // Attribute text is written as is, so the collection must return well-formed attribute
            // markup; an empty string means no separating space is written.
            if (attributes.length() > 0)
            {
               writer.write(" ");
               writer.write(attributes);
            }
            
            writer.write(">");
            item.toXML(writer);
            // strings[0] followed by the tag and '>' forms each closing tag; every element written
            // in this class is closed this way.
            writer.write(strings[0]);
            writer.write(collection.getTag(item));
            writer.write(">");            
         }
         
         writer.write(strings[0]);
         writer.write(collection.getCollectionTag());
         writer.write(">");            
      }
      finally
      {
         // Closing in finally releases the file even when toXML or the model throws mid-write,
         // though the file may then hold partial XML.
         writer.close();
      }
   }
   
   public static void load(PersistableCollection collection, File file) throws IOException
   {
      Validator.nonnull(collection);
       
      // The first child of the parsed document is taken as the collection element, and its direct
      // children are the items.
      NodeList nodes = com.mitebex.foundation.utility.FileUtilities.loadXML(file).getFirstChild().getChildNodes();

  
      for (int i = 0; i < nodes.getLength(); ++i)
      {
         Node node = nodes.item(i);
      
         // Text nodes, such as whitespace between items, are skipped; only elements become items.
         if (node.getNodeType() == Node.ELEMENT_NODE)
         {
              // Each item is built from its tag name, its attributes turned back into text by
              // getAttributes, and its element, then added in file order.
              collection.addItem(collection.newInstance(node.getNodeName(), getAttributes((Element)node), (Element)node));
         }
      }
   }

   public static void save(PersistableTree tree, File file, String m0, String m1, String m2) throws IOException
   {
      Validator.nonnull(tree);

      BufferedWriter writer = com.mitebex.foundation.utility.FileUtilities.getXStreamFileWriter(file, m0, m1, m2);
      
      try
      {
         // A null root means nothing is written between opening and closing the writer.
         if (tree.getRoot() != null)
         {
            saveSubtree(tree.getRoot(), tree, writer);
         }
      }
      finally
      {
         writer.close();
      }
   }
   
   public static void load(PersistableTree tree, File file) throws IOException
   {
      Validator.nonnull(tree);
       
      // The document's first child is loaded recursively as the root element, and the resulting
      // item tree is installed as the root.
      tree.setRoot(loadSubtree((Element)com.mitebex.foundation.utility.FileUtilities.loadXML(file).getFirstChild(), tree));
   }
   
   private static void saveSubtree(XMLable item, PersistableTree tree, BufferedWriter writer) throws IOException
   {
      writer.write("<");
      writer.write(tree.getTag(item));

      String attributes = tree.getAttributes(item);
      if (attributes.length() > 0)
      {
         writer.write(" ");
         writer.write(attributes);
      }

      writer.write(">");

      // Properties are written before the children element; loadSubtree depends on this because it
      // takes the first matching descendant.
      writer.write("<");
      writer.write(tree.getPropertiesTag());
      writer.write(">");
      
      item.toXML(writer);
      
      writer.write(strings[0]);
      writer.write(tree.getPropertiesTag());
      writer.write(">");

      // Items that disallow children get no children element at all, and loading only looks for
      // one when allowsChildren is true.
      if (tree.allowsChildren(item))
      {
         writer.write("<");
         writer.write(tree.getChildrenTag());
         writer.write(">");

         for (Enumeration children = tree.getChildren(item); children.hasMoreElements();)
         {
            XMLable child = (XMLable) children.nextElement();

            // Recursion depth equals the depth of the tree.
            saveSubtree(child, tree, writer);
         }

         writer.write(strings[0]);
         writer.write(tree.getChildrenTag());
         writer.write(">");
      }
      
      writer.write(strings[0]);
      writer.write(tree.getTag(item));
      writer.write(">");            
   }
   
   private static XMLable loadSubtree(Element element, PersistableTree tree) throws IOException
   {
      // Load properties
      
      Node properties = element.getElementsByTagName(tree.getPropertiesTag()).item(0);
      // getElementsByTagName searches all descendants in document order, so item(0) is this
      // element's own properties element only because saveSubtree writes it before any nested
      // child.
      XMLable item = tree.newInstance(element.getTagName(), getAttributes(element), (Element)properties);
      
      // Load children
      
      if (tree.allowsChildren(item))
      {
         // The same first-match rule picks this element's own children element, because nested
         // children elements appear later in document order.
         NodeList nodes = element.getElementsByTagName(tree.getChildrenTag()).item(0).getChildNodes();
        
         for (int i = 0; i < nodes.getLength(); ++i)
         {
            Node node = nodes.item(i);
            node.getTextContent();
            node.getNodeType();
            node.getNamespaceURI();
            
            if (node== null)
               continue;
            // Each child is loaded recursively and attached with addChild in file order, so the
            // saved child order is kept.
            tree.addChild(item, loadSubtree((Element)nodes.item(i), tree));
         }
         
      }

      return item;
   }

   private static String getAttributes(Element element)
   {
      // Rebuilds the attributes as text in the form save wrote them: for each attribute, its name,
      // strings[1], its value and a closing double quote.
      StringBuffer attributeList = new StringBuffer();      
      NamedNodeMap attributes = element.getAttributes();
      
      for (int j = 0; j < attributes.getLength(); ++j)
      {
         attributeList.append(attributes.item(j).getNodeName());
         attributeList.append(strings[1]);
         attributeList.append(attributes.item(j).getNodeValue());
         attributeList.append("\"");

         // The separator goes only between attributes: with two attributes, a space follows the
         // first and none follows the second. No attributes yields an empty string, which save
         // treats as having no attributes.
         if (j != attributes.getLength() - 1)
         {
            attributeList.append(" ");
         }
      }
      
      return attributeList.toString();
   }

   // Deobfuscates a string
   private static String decodeString(String str)
   {
      char[] chars = str.toCharArray();
      int i = 0;
      // Same five-key XOR cycle as in DialogUtilities but with a different key set; the index mod
      // 5 picks the key for each character.
      do
      {
         switch (i % 5)
         {
            case 0: chars[i] ^= 94; break;
            case 1: chars[i] ^= 77; break;
            case 2: chars[i] ^= 90; break;
            case 3: chars[i] ^= 75; break;
            default: chars[i] ^= 67; break;
         }
         i++;
      }
      while (i < chars.length);
      return new String(chars).intern();
   }

   /**
    * Filled once at class initialization, before any static method here runs; save, saveSubtree
    * and getAttributes read it by position.
    */
   private static final String[] strings =  new String[] {
      decodeString(""),
      decodeString("")
   };

}
