/*
 * Writes a script node as XML, with the script's source text copied in after the element that the
 * parent class writes. The no-argument toXML runs the Writer overload against a StringWriter. If
 * that throws IOException, it logs the exception through the ExceptionLogging aspect using the
 * join point built at class load, then throws RuntimeException. The Writer overload reads the file
 * at getCodePath with getEncoding and places its text between fixed pieces from the texts array.
 * The static block fills texts before it builds the join-point data from texts[4] and texts[5].
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.aspectj.runtime.reflect.Factory;

class WSExportScriptNode
extends WSScriptNode {
	private static final long serialVersionUID = 6063468986026319470L;

   @Override
   public String toXML() {
      StringWriter sw = new StringWriter();
      try {
         toXML(sw);
      }
      catch (IOException e) {
         // Reports the exception to the aspect with ajc$tjp_0 as its static join point before the
         // exception is replaced.
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
         throw StandardExceptions.newInstance(RuntimeException.class, e.getMessage());
      }
      return sw.toString();
   }

   public WSExportScriptNode(WSScriptNode script) {
      // Copies the five attributes from the given node; the source file itself is read only when
      // toXML runs.
      super(script.getName(), script.getNotes(), script.getCodePath(), script.getEncoding(), script.getLastValidated());
   }

   @Override
   public void toXML(Writer writer)
   throws IOException {
      int flowFlag = WorkspaceModel.z;
      super.toXML(writer);
      // The buffer sits on top of the caller's writer and is never closed here, so closing the
      // writer stays with the caller.
      BufferedWriter w = new BufferedWriter(writer);
      w.write("");
      w.write(Localization.getXMLTag(texts[3]));
      w.write("");
      w.write(texts[2]);
      // The finally block closes the reader even if copy throws, but the buffered text is then
      // left unflushed.
      BufferedReader r = FileUtilities.getFileReader(this.getCodePath(), this.getEncoding());
      try {
         TextUtilities.copy(r, w);
      }
      finally {
         r.close();
      }
      w.write(texts[1]);
      w.write(texts[0]);
      w.write(Localization.getXMLTag(texts[3]));
      w.write("");
      // Without this flush, text still held in the buffer would never reach writer, because w is
      // not closed.
      w.flush();
      // flowFlag was read before any output, so a change to WorkspaceModel.z during the write does
      // not affect this step.
      if (flowFlag != 0) {
         Validator.z = !Validator.z;
      }
   }
   private static final String[] texts;
   private final static org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_0;
 
   static {
      try {
         String[] values = new String[6];
         values[0] = decode(toChars(""));
         values[1] = decode(toChars(""));
         values[2] = decode(toChars(""));
         values[3] = decode(toChars(""));
         values[4] = decode(toChars(""));
         values[5] = decode(toChars(""));
         texts = values;
         // If Class.forName cannot load the class named by texts[5], it throws, and the catch
         // below makes class initialization fail.
         Factory factory = new Factory(texts[4], Class.forName(texts[5]));
         ajc$tjp_0 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), texts[5], "", "", "", decode(toChars(""))), 40);
      }
      catch (Throwable thrown) {
         // rethrow always throws, so this throw statement only marks that this path never
         // completes normally.
         throw rethrow(thrown);
      }
   }

   // Single-character strings carry an extra mask on their only character.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // Only a one-character array gets this extra XOR before decode applies its positional
         // key.
         chars[0] ^= 0x74;
      }
      return chars;
   }

   // Removes the repeating five-value mask from a stored string.
   private static String decode(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The keys cycle 84, 54, 33, 107, 116 by index mod 5; for example, index 4 falls to the
         // default and gets 116.
         switch (i % 5) {
         case 0: {
            key = 84;
            break;
         }
         case 1: {
            key = 54;
            break;
         }
         case 2: {
            key = 33;
            break;
         }
         case 3: {
            key = 107;
            break;
         }
         default: {
            key = 116;
         }
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   // Passes any throwable on unchanged, checked ones included.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception escape without wrapping, and the
      // RuntimeException return type lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
