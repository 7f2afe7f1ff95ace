package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for the main script and other block types
 * to organize the text in the script into appropriate
 * line numbers.
 *
 */
public class ScriptLines extends FoundationObject {

    /**
	 * @param line
	 * @return the line
	 */
	public String getLine(int line){
		assert line > 0;
		return lines.get(line);
	}
	
	// Master set of all line elements
	// WARNING: Line numbers must start AFTER the current index. 
	//    This is because of the index nature of the Java array structure
	//    and because of the expectation that all lines must begin at the value of 1.
	private final ArrayList< String > lines = new ArrayList< String >();
	
	/**
	 * @return the lines
	 */
	public List< String > getLines()
	{
		return lines;
	}
	
	/**
	 * Given the current length of the List, we want
	 * to create lengthen lines so that when we ask 
	 * for a certain line number, we don't get an IndexOutOfBoundsException
	 * 
	 * @param currentLineNumber indicates the length wanted for lines
	 */
	protected void expandLines( int currentLineNumber ){
		assert currentLineNumber > 0;
		List<String> stmnts = getLines();
		int stmntLength = stmnts.size();
		for ( int i = 0; i < currentLineNumber - stmntLength - 1; i++ )
		{
			stmnts.add( "" );
		}
	}
}
