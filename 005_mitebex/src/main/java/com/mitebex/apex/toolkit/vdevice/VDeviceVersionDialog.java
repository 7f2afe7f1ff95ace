/*
 * Builds a small fixed-size, non-resizable dialog that shows version text read from a properties
 * resource on the class path. The constructor calls jbInit, which loads the bundle, joins literal
 * pieces and bundle values into one string and puts it in a read-only text area. The literal
 * pieces, resource path and font name come from the static strings table, which the static
 * initializer fills by passing masked text through toCharArrayXor and then fromCharArrayXor.
 * Failures go to the ExceptionLogging aspect with one of two join-point records built in that
 * initializer.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceVersionDialog extends JDialog {

  /**
   * Creates an ownerless, untitled, non-modal dialog by delegating to the three-argument
   * constructor.
   */
  public VDeviceVersionDialog() {
    this(null, "", false);
  }

  public VDeviceVersionDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
      // Exceptions from jbInit are logged and printed, not thrown, so the dialog is still
      // constructed, possibly without its text.
      try {
      jbInit();
    }
    catch(Exception e) {
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
        e.printStackTrace();
    }
  }

  /**
   * With a null layout the text area is placed only by setBounds: 380 by 200 inside the 384 by 224
   * window.
   */
  private void jbInit() throws Exception {
        this.setSize(new Dimension(384, 224));
        this.getContentPane().setLayout(null);
        this.setResizable(false);
        InputStream bundleStream = null;
        try {
          // The class loader resolves the path from the class-path root, not from this class's
          // package.
          bundleStream = this.getClass().getClassLoader().getResourceAsStream(strings[4]);
          PropertyResourceBundle resource = new PropertyResourceBundle(bundleStream);
          // A single newline separates the two groups of bundle values; the other pieces are
          // literal text from the strings table.
          StringBuffer versionString = new StringBuffer();
          versionString.append(strings[7]);
          versionString.append(strings[5]);
          versionString.append(strings[1]);
          versionString.append(resource.getString(strings[2]));
          versionString.append("");
          versionString.append(resource.getString(strings[9]));
          versionString.append("\n");
          versionString.append(strings[3]);
          versionString.append(resource.getString(strings[6]));
          versionString.append(strings[7]);
          versionString.append(strings[8]);
          versionTA.setBounds(new Rectangle(0, 0, 380, 200));
          versionTA.setEditable(false);
          versionTA.setEnabled(false);
          versionTA.setFocusable(false);
          versionTA.setFont(new Font(strings[0], Font.BOLD, 11));
          versionTA.setForeground(SystemColor.BLACK);
          versionTA.setText(versionString.toString());
        }
        catch (Exception e) {
          ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
        }
        finally {
          // Closes the stream whether or not reading succeeded; a close failure is logged with the
          // same join point as a read failure.
          try {
            if (bundleStream != null){
              bundleStream.close();
            }
          }
          catch (IOException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
        }
        }
        // Runs after the finally block, so the text area is added even when its text was never
        // set.
        this.getContentPane().add(versionTA, null);
  }
    
  /**
   * Field initializers run right after super in the constructor, so this exists before jbInit uses
   * it.
   */
  private JTextArea versionTA = new JTextArea();
    private static final long serialVersionUID = 5946120756306082218L;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;

    /**
     * Filled once in the static initializer: index 0 is the font name, 4 the resource path, 2, 6
     * and 9 bundle keys, 10 and 11 feed the Factory, the rest literal text.
     */
    private static final String[] strings;

    // Strings shorter than two characters get their first character masked; an empty string never returns.
    private static char[] toCharArrayXor(final String str) {
        // A one-character input is XORed with 23 here and then with 123 in fromCharArrayXor, 108
        // overall; longer inputs pass through unchanged.
        char[] ret = str.toCharArray();
        int length;
        do {
            length = ret.length;
            if (length >= 2) {
                return ret;
            }
        } while (length == 0);
        ret[0] = (char) (ret[0] ^ (char) 23);
        return ret;
    }

    // Unmasks every character with a five-value repeating key; the first character is always touched.
    private static String fromCharArrayXor(char[] array) {
        // The passed array is changed in place. The key cycles by index modulo 5, so index 7 gives
        // 7 % 5 = 2 and is XORed with 22, while index 5 restarts with 123.
        char[] chars = array;
        final int length = array.length;
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? (char) 123 : (char) (index % 5 == 1 ? (char) 48 : (char) (index % 5 == 2 ? (char) 22 : (char) (index % 5 == 3 ? ((char) 86) : (char) 23)))));
            index++;
        } while (index < length);
        final String ret = new String(chars);
        // Interning makes equal results share one String instance.
        return ret.intern();
    }

    static {
        try {
            String[] decoded = new String[12];
            String[] target = decoded;
            String encoded = "";
            int position = -1;
            // position starts at -1 and no case breaks, so control falls through every case and
            // fills slots 0 to 11 in order.
            switch (position) {
            case -1:
                target[0] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 0:
                target[1] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 1:
                target[2] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 2:
                target[3] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 3:
                target[4] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 4:
                target[5] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 5:
                target[6] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 6:
                target[7] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 7:
                target[8] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 8:
                target[9] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 9:
                target[10] = fromCharArrayXor(toCharArrayXor(encoded));
                target = decoded;
                encoded = "";
            case 10:
                target[11] = fromCharArrayXor(toCharArrayXor(encoded));
            }
            // Assigned only after all twelve slots are set, since the Factory call reads indices
            // 10 and 11.
            strings = decoded;
            Factory factory = new Factory(strings[11], Class.forName(strings[10]));
            // The last argument of each makeESJP call is the source line number the Factory
            // records; tjp_0 describes a constructor, tjp_1 a method.
            ajc$tjp_0 = factory.makeESJP(fromCharArrayXor(toCharArrayXor("")), factory.makeConstructorSig("", strings[10], fromCharArrayXor(toCharArrayXor("")), fromCharArrayXor(toCharArrayXor("")), ""), 37);
            ajc$tjp_1 = factory.makeESJP(fromCharArrayXor(toCharArrayXor("")), factory.makeMethodSig("", fromCharArrayXor(toCharArrayXor("")), strings[10], "", "", fromCharArrayXor(toCharArrayXor("")), fromCharArrayXor(toCharArrayXor(""))), 47);
        } catch (Throwable t) {
            // Any failure here, including from Class.forName, propagates and makes loading this
            // class fail.
            throw rethrow(t);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
