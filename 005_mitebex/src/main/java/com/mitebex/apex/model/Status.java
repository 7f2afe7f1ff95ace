/*
 * Active or inactive state, printed by its constant name and offering a title-case form for
 * display.
 */
package com.mitebex.apex.model;

public enum Status
{
    ACTIVE, INACTIVE;

    @Override
    public String toString() {
        return getName();
    }

    public String getName()
    {
        return name();
    }

    public boolean isActive()
    {
        return equals( ACTIVE );
    }
	
	/**
	 * Keeps the first character, lowercases the rest and turns each underscore into a space
	 * followed by an uppercase letter, so ACTIVE becomes Active and INACTIVE becomes Inactive.
	 */
	public String getFormattedName()
	{
		StringBuffer sb = new StringBuffer( getName() );
		boolean nextIsUpperCase = false;
		for( int i = 1; i < sb.length(); i++ )
		{
			char c = sb.charAt( i );

			if ( c == '_' )
			{
				sb.setCharAt( i, ' ' );
				nextIsUpperCase = true;
			}
			else if ( nextIsUpperCase )
			{
				sb.setCharAt( i, Character.toUpperCase(c) );
				nextIsUpperCase = false;
			}
			else
			{
				sb.setCharAt( i, Character.toLowerCase(c) );
			}
		}

		return sb.toString();
	}	
}
