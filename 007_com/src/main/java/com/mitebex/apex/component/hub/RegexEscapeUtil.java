/*
 * Builds a Pattern that matches a delimiter literally, escaping regex metacharacters, and
 * transformEventDataList uses it to split values. A delimiter of one character becomes a
 * one-character class; a longer one becomes a sequence with each metacharacter backslash-escaped.
 */
package com.mitebex.apex.component.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RegexEscapeUtil
{

    /**
     * Holds the fifteen regex metacharacters as one-character strings, so contains works on
     * Character.toString results.
     */
    private List<String> keywords = null;

    public RegexEscapeUtil()
    {
        keywords = new ArrayList<String>();
        String automatic[] = {
            "^", "(", ")", "$", "|", "\\", "*", "+", "[", "]", 
            "{", "}", ".", "-", "?"
        };
        keywords.addAll(Arrays.asList(automatic));
    }

    public Pattern escapeDelimiter(String delim)
    {
        // For example, ";" becomes "[;]"; a metacharacter uses KEYWORD_PATTERN_PREFIX in place of
        // the plain opening bracket.
        if(delim.length() == 1)
        {
            if(keywords.contains(delim))
                return Pattern.compile((new StringBuilder(KEYWORD_PATTERN_PREFIX)).append(delim).append("]").toString());
            else
                return Pattern.compile((new StringBuilder("[")).append(delim).append("]").toString());
        }
        // For example, "||" becomes \|\|, which matches the two bars in sequence rather than as
        // alternation.
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < delim.length(); i++)
        {
            Character character = new Character(delim.charAt(i));
            if(keywords.contains(character.toString()))
            {
                stringbuffer.append((new StringBuilder("\\")).append(character.toString()).toString());
            } else
                stringbuffer.append(character);
        }

        return Pattern.compile(stringbuffer.toString());
    }

    private static final String KEYWORD_PATTERN_PREFIX;

    static 
    {
        // The constant is stored XOR-encoded; at least one character is always processed.
        char chars[] = "".toCharArray();
        int index = 0;
        do
        {
            int key;
            // The key cycles every five positions, just as in MessageTransformer.decode, but with
            // its own five values.
            switch(index % 5)
            {
            case 0:
                key = 89;
                break;
            case 1:
                key = 97;
                break;
            case 2:
                key = 41;
                break;
            case 3:
                key = 94;
                break;
            default:
                key = 114;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while(index < chars.length);
        // The constant must be assigned before escapeDelimiter runs; a static initializer
        // guarantees that, because it completes when the class loads.
        KEYWORD_PATTERN_PREFIX = new String(chars).intern();
    }
}
