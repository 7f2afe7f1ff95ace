/*
 * A parser token whose text cannot change after construction: constructors write it through the
 * base-class setter, and the overriding setText throws a message that the static initializer
 * builds once at class load.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

/**
 * Assignment Token
 * 
 */
public final class TAssign extends Token
{

    private static final String message;


    /**
     * Key bytes repeat every five characters, so characters 0, 5, 10 and so on are all XORed with
     * the first one.
     */
    static
    {
        // Decodes the message thrown when the fixed text is changed
        String strs0value = "";
        char[] strs0ref = strs0value.toCharArray();
        {
            char[] data = strs0ref;
            for ( int i = 0; i < data.length; i++ )
            {
                switch ( i % 5 )
                {
                    case 0:
                        data[i] ^= 0x3F;
                        break;
                    case 1:
                        data[i] ^= 0x5F;
                        break;
                    case 2:
                        data[i] ^= 0x50;
                        break;
                    case 3:
                        data[i] ^= 0x60;
                        break;
                    default:
                        data[i] ^= 0x45;
                        break;
                }
            }
        }
        message = new String( strs0ref ).intern();
        ;
    }


    public TAssign()
    {
        // Calls the base setter so that the throwing override in this class is bypassed.
        super.setText( "" );
    }


    public TAssign( int line, int pos )
    {
        super.setText( "" );
        setLine( line );
        setPos( pos );
    }


    public Object clone()
    {
        // Only line and position are copied; the text is set again by the constructor.
        return new TAssign( getLine(), getPos() );
    }


    /**
     * Dispatches to caseTAssign; passing a Switch that is not an Analysis throws a
     * ClassCastException.
     */
    public void apply( Switch sw )
    {
        ( ( Analysis ) sw ).caseTAssign( this );
    }


    /**
     * Every call throws the prepared message, whatever the argument, which keeps the token's text
     * fixed.
     */
    public void setText( @SuppressWarnings( "unused" ) String text )
    {
        throw new RuntimeException( message );
    }

}
