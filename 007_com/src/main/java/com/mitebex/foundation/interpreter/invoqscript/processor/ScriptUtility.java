package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;

import org.hibernate.Hibernate;

public class ScriptUtility extends FoundationObject {

    private static ScriptUtility instance;
    
    private static final char OBJECT_START_SYMBOL = '@';
    private static final char VARIABLE_START_SYMBOL = '$';
    
    private static final String LINE_CONTINUATION = "";

    private static final int[] STRING_KEY = {123, 93, 101, 87, 4};

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    /**
     * Gets the singleton of the ScriptUtility class
     * @return ScriptUtility singleton
     */
    public static synchronized ScriptUtility getInstance() {
        if (instance == null) {
            instance = new ScriptUtility();
        }
        return instance;
    }

    /**
     * Extract the class name of the given object without its package, keeping
     * the case of the class name.
     * @param object Object to extract the class name from
     * @return String Name of the class (object)
     */
    public String extractClassName(Object object) {
    	ensureValidParameter(object);
    	
    	String name = object.getClass().getName();
        int lastSlash = name.lastIndexOf("");
        
        if (lastSlash > 0) {
            name = name.substring(lastSlash + 1);
        }
        return name;
    }

    /**
     * Split the name of a script variable into pieces.  When retrieving and storing
     * script variables inside of the script, the variables have to be parsed to
     * derive the scoping and variable name.
     * @param variableName Name of the variable being used by the script
     * @return String[] Holds the scoping and the actual name of the variable
     */
    public String[] splitScriptVariableName(String variableName) {
    	StringUtility.checkEmptyString(variableName, logString(LogMessages.SCRIPT_VARIABLE_NAME_EMPTY_ERROR));
    	
    	String[] scopeAndName = new String[]{STRINGS[1], ""};
    	variableName = variableName.toLowerCase();
    	if (variableName.charAt(0) == VARIABLE_START_SYMBOL) {
    		variableName = variableName.substring(1, variableName.length());
    	}
    	
    	String[] splitVariableName = variableName.split(STRINGS[0]);
    	if (splitVariableName.length > 2) {
    		throw new InvalidScriptVariableException(logString(LogMessages.SCRIPT_VARIABLE_INVALID_NAME_ERROR));
    	}
    	
    	switch (splitVariableName.length) {
    		case 1:
    			scopeAndName[1] = splitVariableName[0];
    			break;
    		case 2:
    			scopeAndName[0] = splitVariableName[0];
    			scopeAndName[1] = splitVariableName[1];
    			break;
    		default:
    			scopeAndName[1] = variableName;
    			break;
    	}
    	
    	return scopeAndName;
    }

    /**
     * Lower-cases the name of an object variable and strips out the starting symbol.
     * @param variableName Name of the variable of an object to store
     * @return variableName without the starting symbol ('@')
     */
    public String splitObjectVariableName(String variableName) {
    	variableName = variableName.toLowerCase();
    	if (variableName.charAt(0) == OBJECT_START_SYMBOL) {
    		variableName = variableName.substring(1, variableName.length());
    	}
    	
    	return variableName;
    }
    
    /**
     * Gets a Blob of a given object.  This can be used to store an object as a byte[] into
     * the database.
     * @param object Object to be converted to a Blob
     * @return Blob representation of the given Object
     */
    public Blob getObjectBytes(Serializable object) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(baos);
    	oos.writeObject(object);
    	
    	return Hibernate.createBlob(baos.toByteArray());
    }
    
    /**
     * Gets the Object representation of the given Blob.
     * @param b Blob that contains the bytes of an object
     * @return Object represented by the given Blob
     */
    public Serializable getObjectFromBytes(Blob b) throws IOException, SQLException, ClassNotFoundException {
    	ObjectInputStream in = new ObjectInputStream(b.getBinaryStream());
    	return (Serializable) in.readObject();
    }
    
    /**
     * Parse the program into an ArrayList of each program line so that it
     * can be interpreted. To support line continuations, it is also looking
     * for lines which end with a line continuation character
     * ('') and has to ensure the lines are collected as 
     * one line of program input for proper processing.  That is, each 
     * line has to be concatenated into one string before being stepped 
     * through when being interpreted.  A concatenated line is trimmed.
     * @param script Script to process
     * @return ArrayList of each script line
     */
    public ArrayList<String> scriptStringToArray(String script) {
        ArrayList<String> programLines = new ArrayList<String>();
        
        String[] lines = script.split(STRINGS[2]);
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            
            if (hasLineContinuation(line)) {
                StringBuffer buff = new StringBuffer();
                do {
                    buff.append(stripLineContinuation(line));
                    
                    i++;
                    
                    line = lines[i].replaceFirst(STRINGS[3], "");
                } while (hasLineContinuation(line));
                buff.append(line);
                
                // Trim any trailing line spaces and tabs
                line = buff.toString().trim();
            }
            
            programLines.add(line);
        }
        
        return programLines;
    }
    
    /**
     * Does the given string contain a line continuation character at the end
     * @param line to check the ending character
     * @return boolean if the line continues to the next line or not
     */
    private boolean hasLineContinuation(String line) {
        return line.endsWith(LINE_CONTINUATION);
    }
    
    /**
     * Strip out the line continuation character from the given line
     * @param line to have the line continuation char removed
     * @return String removed of any line continuation char
     */
    private String stripLineContinuation(String line) {
        if (hasLineContinuation(line)) {
            line = line.substring(0, line.length() - LINE_CONTINUATION.length());
        }
        return line;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= STRING_KEY[i % STRING_KEY.length];
        }
        return new String(chars).intern();
    }
}
