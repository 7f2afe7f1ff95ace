/*
 * Holds a single XStream instance, configured once, that maps the voice object tree to and from
 * namespaced XML. Both directions share this configuration. The same class also builds and reads
 * that tree: VoiceXML holds forms and menus, a form holds blocks, a block holds prompts, and a
 * prompt holds SayAs phrases. The helpers add phrases along the form path, and they collect
 * phrases or DTMF-keyed choices back out of forms and menus.
 */
package com.quabelor.reb.helper;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.quabelor.reb.helper.xstream.voice.FormBlock;
import com.quabelor.reb.helper.xstream.voice.MenuChoice;
import com.quabelor.reb.helper.xstream.voice.SayAs;
import com.quabelor.reb.helper.xstream.voice.VoiceForm;
import com.quabelor.reb.helper.xstream.voice.VoiceMenu;
import com.quabelor.reb.helper.xstream.voice.VoicePrompt;
import com.quabelor.reb.helper.xstream.voice.VoiceXML;
import com.quabelor.reb.helper.xstream.voice.converters.SayAsConverter;
import com.quabelor.reb.helper.xstream.voice.converters.VoicePromptConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceXMLUtil {
   /**
    * This instance is shared by every static method here. It is fully configured in the static
    * block before any method can run.
    */
   private final static XStream xstream;
   
   static {
      QNameMap qNameMap = new QNameMap();
      qNameMap.setDefaultNamespace(decode(""));
      xstream = new XStream(new StaxDriver(qNameMap));
      
      // NONE must be added first, because XStream drops all earlier permissions when it is added.
      // The allowances that follow then form the whole list of types that may be read back.
      xstream.addPermission(NoTypePermission.NONE);
      xstream.addPermission(NullPermission.NULL);
      xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
      xstream.allowTypes(new Class[] { String.class });
      xstream.allowTypeHierarchy(Collection.class);
      // With XStream's double-star wildcard, this pattern admits types in the package of VoiceXML
      // and in any of its subpackages.
      xstream.allowTypesByWildcard(new String[] { VoiceXML.class.getPackage().getName() + ".**" });
      
      // These converters take part in both toXML and fromXML for the types they accept, in place
      // of field-by-field mapping.
      xstream.registerConverter(new SayAsConverter());
      xstream.registerConverter(new VoicePromptConverter());
      
      xstream.alias(decode(""), FormBlock.class);
      xstream.alias(decode(""), MenuChoice.class);
      xstream.alias(decode(""), SayAs.class);
      xstream.alias(decode(""), VoiceForm.class);
      xstream.alias(decode(""), VoiceMenu.class);
      xstream.alias(decode(""), VoicePrompt.class);
      xstream.alias(decode(""), VoiceXML.class);
      
      // Each named String field is written as an XML attribute rather than as a child element.
      xstream.useAttributeFor(decode(""), String.class);
      xstream.useAttributeFor(decode(""), String.class);
      xstream.useAttributeFor(decode(""), String.class);
      xstream.useAttributeFor(decode(""), String.class);
      
      xstream.aliasAttribute(decode(""), decode(""));
      
      // With implicit collections, list items appear as direct children with no wrapper element.
      // VoiceXML has two of them, and they are kept apart by their item types.
      xstream.addImplicitCollection(FormBlock.class, decode(""), VoicePrompt.class);
      xstream.addImplicitCollection(VoiceForm.class, decode(""), FormBlock.class);
      xstream.addImplicitCollection(VoiceMenu.class, decode(""), MenuChoice.class);
      xstream.addImplicitCollection(VoicePrompt.class, decode(""), SayAs.class);
      xstream.addImplicitCollection(VoiceXML.class, decode(""), VoiceForm.class);
      xstream.addImplicitCollection(VoiceXML.class, decode(""), VoiceMenu.class);
   }
   
   private VoiceXMLUtil() {}
   
   /**
    * A null argument gives an empty string rather than XML.
    */
   public static String convertToVoiceXMLString(VoiceXML voiceXML) {
      String returnValue = "";
      
      if (voiceXML != null) {
         returnValue = xstream.toXML(voiceXML);
      }
      
      return returnValue;
   }
   
   /**
    * A null argument gives a new, empty VoiceXML rather than null. Input that names a type outside
    * the allowed list makes fromXML throw. Input whose root is another type fails at the cast.
    */
   public static VoiceXML convertToVoiceXMLObject(String voiceXML) {
      VoiceXML returnValue = null;
      
      if (voiceXML != null) {
         returnValue = (VoiceXML)xstream.fromXML(voiceXML);
      } else {
         returnValue = new VoiceXML();
      }
      
      return returnValue;
   }
   
   /**
    * Each call appends one new form holding one block and one prompt, and it mutates and returns
    * the same instance. The prompt is added even when every phrase is filtered out. For example,
    * [a, null, empty] yields a prompt holding only a. If either argument is null, voiceXML is
    * returned untouched.
    */
   public static VoiceXML addVoicePhrases(VoiceXML voiceXML, List<SayAs> phrases) {
      if (voiceXML != null && phrases != null) {
         VoiceForm voiceForm = new VoiceForm();
         FormBlock formBlock = new FormBlock();
         voiceForm.addFormBlock(formBlock);
         voiceXML.addVoiceForm(voiceForm);
         
         VoicePrompt voicePrompt = new VoicePrompt();
         formBlock.addVoicePrompt(voicePrompt);
         
         for (SayAs phrase : phrases) {
            if (phrase != null && !phrase.isEmpty()) {
               voicePrompt.addPhrase(phrase);
            }
         }
      }
      
      return voiceXML;
   }
   
   /**
    * Phrases are collected in form, then block, then prompt order. Only the form list is checked
    * for null; the nested block, prompt and phrase lists are iterated as they are.
    */
   public static List<SayAs> getVoicePhrases(VoiceXML voiceXML) {
      List<SayAs> returnValue = new ArrayList<>();
      
      if (voiceXML != null) {
         List<VoiceForm> formContainer = voiceXML.getForms();
         
         if (formContainer != null) {
            for (VoiceForm voiceForm : formContainer) {
               for (FormBlock formBlock : voiceForm.getBlocks()) {
                  for (VoicePrompt voicePrompt : formBlock.getPrompts()) {
                     for (SayAs phrase : voicePrompt.getPhrases()) {
                        if (phrase != null && !phrase.isEmpty()) {
                           returnValue.add(phrase);
                        }
                     }
                  }
               }
            }
         }
      }
      
      return returnValue;
   }
   
   /**
    * Only each menu's single prompt is read, and menus without one are skipped.
    */
   public static List<SayAs> getAllMenusVoicePhrases(VoiceXML voiceXML) {
      List<SayAs> returnValue = new ArrayList<>();
      
      if (voiceXML != null) {
         List<VoiceMenu> menus = voiceXML.getMenus();
         
         if (menus != null) {
            for (VoiceMenu voiceMenu : menus) {
               VoicePrompt prompt = voiceMenu.getPrompt();
               
               if (prompt != null) {
                  for (SayAs phrase : prompt.getPhrases()){
                     if (phrase != null && !phrase.isEmpty()) {
                        returnValue.add(phrase);
                     }
                  }
               }
            }
         }
      }
      
      return returnValue;
   }
   
   /**
    * Choices are keyed by their DTMF value, and menus are walked in list order. A later choice
    * with the same key replaces the earlier one. The HashMap does not keep insertion order.
    */
   public static Map<String, MenuChoice> getMenuChoices(VoiceXML voiceXML) {
      Map<String, MenuChoice> returnValue = new HashMap<>();
      
      if (voiceXML != null) {
         List<VoiceMenu> menus = voiceXML.getMenus();
         
         if (menus != null) {
            for (VoiceMenu voiceMenu : menus) {
               for (MenuChoice choice : voiceMenu.getChoices()) {
                  if (choice != null && !choice.isEmpty()) {
                     returnValue.put(choice.getDtmf(), choice);
                  }
               }
            }
         }
      }
      
      return returnValue;
   }
   
   // Reverses the XOR masking applied to embedded string constants.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char) (chars[0] ^ 0x32);
      }
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 35;
               break;
            case 1:
               key = 76;
               break;
            case 2:
               key = 65;
               break;
            case 3:
               key = 42;
               break;
            default:
               key = 50;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
