/*
 * Turns a delimiter string into a regex Pattern that matches the delimiter literally, so callers
 * can split values on it.
 */
package com.mitebex.apex.component.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for delimiter regex escaping.
 * Single character delimiters are wrapped in a character class ([]),
 * longer ones have each regex metacharacter escaped.
 */
public class RegexEscapeUtil {
    
    private List <String> keywords = null;
    
    public RegexEscapeUtil(){
        keywords = new ArrayList <String>();
    	
        // Regex metacharacters that get a backslash; any other character is copied unchanged.
        keywords.addAll(Arrays.asList(new String [] {"^","(",")","$","|","\\","*","+","[","]","{","}",".","-","?"}));
    }
    
    public Pattern escapeDelimiter (String delimiter){
    	if ( delimiter.length()==1){
        	if (keywords.contains(delimiter)){
        		// Example: "|" yields the pattern [\|], which matches one literal pipe.
        		return Pattern.compile("[\\" +delimiter+"]");
        	}
        	else {
        		return Pattern.compile("["+delimiter+"]" );
        	}
        }
    	
        // Multi-character delimiters are matched as a whole sequence, e.g. "||" becomes \|\| and
        // "; " stays "; ".
        StringBuffer escapedDelimiter = new StringBuffer();
        
        for (int i=0; i<delimiter.length(); i++){
            Character curChar = new Character (delimiter.charAt(i));
            if (keywords.contains(curChar.toString())){
                escapedDelimiter.append("\\"+curChar.toString());
            }
            else {
            	escapedDelimiter.append(curChar);
            }
        }
        return Pattern.compile(escapedDelimiter.toString());
    }
}
