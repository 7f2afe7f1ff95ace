/*
 * Builds the script text for a loop action. A fixed template has two placeholder tokens. The first
 * is filled with the condition expression and the second with the scripts of the true-branch
 * actions, each re-indented, optionally after a header built from the id and name. The constructor
 * gives the parent a diamond-shaped template and sets the loop flag. Nested actions produce their
 * text through their own generateInvoqScript, so a loop inside a loop is expanded recursively and
 * indented once more at each level.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

import java.util.Iterator;

public class WhileAction extends ConditionalAction
{
	
	private static final long serialVersionUID = -1637625736076449384L;
	
	/**
	 * String.replace substitutes every occurrence of these tokens, so the template must hold each
	 * token only where its content belongs.
	 */
	public static final String CONDITIONAL_EXPRESSION = "%%CONDITIONAL_EXPRESSION%%";
	public static final String TRUE_ACTIONS = "%%TRUE_ACTIONS%%";
	public static final String WHILE_SCRIPT_TEMPLATE= "WHILE ( " + CONDITIONAL_EXPRESSION + " ) \n  " +
		 TRUE_ACTIONS + "\nENDWHILE\n";

	public final static String actionName = "WHILE";

	// Text fragments for the header comments and indentation, stored masked
	private static final String[] PARTS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// Unmasks a stored fragment by XOR with a repeating five-value key
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		// The key is chosen by the position modulo 5, so characters 0, 5, 10 and so on share one
		// key value.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 13;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 94;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	public WhileAction() 
	{
		super ( createWhileTemplate() );
		// Set in the constructor, so every instance, including one made by clone, has the loop
		// flag on.
		setLoop(true);
	}

	private static ActionTemplate createWhileTemplate()
	{
		ActionTemplate result = new ActionTemplate();
		
		result.setCode ( WHILE_SCRIPT_TEMPLATE );
		result.setName ( actionName );
		result.setShape ( ActionShape.DIAMOND );
		
		return result;
	}
		
	@Override
	public String generateInvoqScript( Interpreter interpreter,boolean includeComments )
	{
		StringBuffer sb = new StringBuffer(  );
		
		if (includeComments)
		{
			sb.append(createActionHeaderComments() );
		}

		// The condition is merged before the nested scripts are inserted, so text coming from
		// nested actions is never scanned for the condition token.
		String whileString = mergeConditionalExpression( WHILE_SCRIPT_TEMPLATE );
		sb.append(mergeTrueActions(interpreter,includeComments, whileString ));
		
    	return sb.toString();
	}


    private String mergeConditionalExpression( String script )
    {
    	return script.replace( CONDITIONAL_EXPRESSION, getConditionExpression() );
    }

    private String mergeTrueActions( Interpreter interpreter, boolean includeComments, String script )
    {
    	return script.replace( TRUE_ACTIONS , generateTrueActionScript(interpreter,includeComments) );
    }

    private String generateTrueActionScript(Interpreter interpreter, boolean includeComments)
    {
    	StringBuffer sb = new StringBuffer();
    	Iterator<Action> actionIterator = getTrueActionIterator();
    	
    	// Nested scripts are joined in iterator order with no separator between them. An empty
    	// true branch leaves an empty string in place of the token.
    	while (actionIterator.hasNext())
    	{
    		Action action = actionIterator.next();
    		String script = action.generateInvoqScript( interpreter, includeComments );
    		
    		// Each newline in a nested script is replaced by the PARTS[0] fragment, so an inner
    		// loop's lines pick up that fragment again at every nesting depth.
    		String line = indentScript(script);
			sb.append(line);
    	}
    	
    	return sb.toString();
    }
    
    
    private String createActionHeaderComments()
    {
    	StringBuffer sb = new StringBuffer();
		
		
		// The header is assembled as fragment 3, fragment 4, id, fragment 2, name, fragment 1, in
		// that fixed order.
		sb.append(PARTS[3]);
		sb.append(PARTS[4]);
		sb.append(getId());
		sb.append(PARTS[2]);
		sb.append(getName());
		sb.append(PARTS[1]);
		
		return sb.toString(); 
    }

	private String indentScript(String script)
	{
		  return script.replace("\n", PARTS[0]);
	}
	
	
	@Override
	public WhileAction clone()
	{
		// Built through the constructor, so the template and loop flag are fresh. Only the name,
		// notes and condition expression are copied, and the true-branch actions are not carried
		// over.
		WhileAction result = new WhileAction();
		
		result.setName( getName() );
		result.setNotes( getNotes());
		result.setConditionExpression( getConditionExpression() );
		
		return result;
	}

}
