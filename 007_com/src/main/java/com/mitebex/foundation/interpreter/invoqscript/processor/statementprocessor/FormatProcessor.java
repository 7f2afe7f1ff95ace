/*
 * Builds a text from a pattern and arguments with java.text.MessageFormat and stores it in a new
 * ScriptVariable named by the assignee. The arguments list must be set before process runs.
 * createMessageFormat first removes the optional Locale and the pattern from the front of that
 * same list. process then parses the arguments at date-format positions into Date objects, unwraps
 * ScriptObject and ScriptVariable values, formats them and hands the variable on through
 * setScriptVariable.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormatProcessor extends AbstractStatementProcessor {

    private String assigneeName;
    /**
     * Holds, in order, an optional Locale, the pattern and then the values; createMessageFormat
     * removes the leading entries from this same list, so it is shorter after process than when it
     * was set.
     */
    private ArrayList<Object> arguments;

    public FormatProcessor (NodeVariable nodeVariable) {
        super();
        this.setNodeVariable(nodeVariable);
    }

    @Override
    @SuppressExceptionLogging
    public void process(ScriptTask task) {

        ScriptVariable variable = new ScriptVariable(getAssigneeName());

        // create format and format objects
        MessageFormat mf = createMessageFormat();
        // Element i is the Format for argument {i}, or null when the pattern gives that argument
        // no explicit format; once the pattern is removed, index i in l lines up with element i
        // here.
        Format[] fl = mf.getFormatsByArgumentIndex();

        Date d = null;
        int index = 0;
        ArrayList<Object> l = this.getArguments();

        for (Format f : fl) {
            // Stops when the pattern names more arguments than were supplied; any extra supplied
            // arguments are still passed to format below, and MessageFormat ignores them.
            if (index >= l.size()) {
                break;
            }
            // Example: for pattern "{0,date} {1}" with values "x" and 5, fl[0] is a DateFormat and
            // fl[1] is null, so only "x" is parsed and replaced.
            if (f instanceof DateFormat) {
                // arguments at date format positions are parsed into dates
                String dStr = l.get(index).toString();
                List<DateFormat> dfList = new ArrayList<DateFormat>();
                dfList.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL));
                dfList.add(new SimpleDateFormat(DATE_PATTERN));
                // Tries the full date-time format first and then DATE_PATTERN; d is reset on each
                // failure, so a null after the loop means neither format parsed, and the break
                // keeps the first success.
                for (DateFormat df : dfList) {
                    try {
                        d = df.parse(dStr);
                    } catch (ParseException pe) {
                        d = null;
                        continue;
                    }
                    break;
                }
                if (d == null) {
                    throw new FailedToParseScriptException();
                }
                // Replaced in place so the formatting step below gets a Date where the pattern
                // expects one.
                l.set(index, d);
            }
            index++;
        }

        // format back into ScriptObjects and set value
        ArrayList<Object> objectList = new ArrayList<Object>();
        // Wrappers are unwrapped to their held values so MessageFormat formats the value rather
        // than the wrapper object.
        for (Object obj : l) {
            if (obj instanceof ScriptObject) {
                objectList.add(((ScriptObject) obj).getObject());
            } else if (obj instanceof ScriptVariable) {
                objectList.add(((ScriptVariable) obj).getValue());
            } else {
                objectList.add(obj);
            }
        }
        variable.setValue(mf.format(objectList.toArray()),true);
        this.setScriptVariable(variable);
        moveToNextLine();
    }

    /**
     * With a Locale first and at least two entries, the locale-aware constructor is used;
     * otherwise the first entry's string form is the pattern. With an empty list nothing is
     * removed and null is returned.
     */
    private MessageFormat createMessageFormat() {
        MessageFormat mf = null;
        ArrayList<Object> l = this.getArguments();

        if (l.size() >= 2 && l.get(0) instanceof Locale) {
            Locale locale = (Locale) l.get(0);
            String pattern = l.get(1).toString();
            // drop the locale and then the pattern
            l.remove(0);
            l.remove(0);
            mf = new MessageFormat(pattern, locale);
        } else if (l.size() >= 1) {
            String pattern = l.get(0).toString();
            l.remove(0);
            mf = new MessageFormat(pattern);
        }
        return mf;
    }

    private ArrayList<Object> getArguments() {
        return arguments;
    }

    public void setArguments(ArrayList<Object> array) {
        this.arguments = array;
    }

    private String getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }

    // masked literal, decoded when the class is loaded
    private static final String DATE_PATTERN = unmask(toMaskedChars(""));

    /**
     * Alters only a one-character input, XORing its single char before unmask applies its own key;
     * input of any other length passes through unchanged.
     */
    private static char[] toMaskedChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x3f;
        }
        return cs;
    }

    /**
     * XORs each char with one of five keys chosen by its index modulo 5, so index 5 reuses the key
     * of index 0, and returns the interned result.
     */
    private static String unmask(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 63;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
