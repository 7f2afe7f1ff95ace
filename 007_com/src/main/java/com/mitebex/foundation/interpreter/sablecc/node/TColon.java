/*
 * A fixed-text parser token: the text is stored once in each constructor through the base-class
 * setter, and any later setText call throws a message built once when the class loads.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

/**
 * Colon Token
 * 
 */
public final class TColon extends Token
{

    private static final String message;


    /**
     * Each character is XORed with the key at position i % 5, so index 3 takes the fourth key, and
     * the interned result is kept for every throw.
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
                        data[i] ^= 0x29;
                        break;
                    case 1:
                        data[i] ^= 0x0B;
                        break;
                    case 2:
                        data[i] ^= 0x15;
                        break;
                    case 3:
                        data[i] ^= 0x79;
                        break;
                    default:
                        data[i] ^= 0x2D;
                        break;
                }
            }
        }
        message = new String( strs0ref ).intern();
        ;
    }


    public TColon()
    {
        // Uses super.setText because the override below would throw before the token finished
        // constructing.
        super.setText( "" );
    }


    public TColon( int line, int pos )
    {
        super.setText( "" );
        setLine( line );
        setPos( pos );
    }


    public Object clone()
    {
        // The clone keeps the line and position; its text comes from the constructor.
        return new TColon( getLine(), getPos() );
    }


    /**
     * Calls caseTColon on the visitor, which must be an Analysis or the cast fails.
     */
    public void apply( Switch sw )
    {
        ( ( Analysis ) sw ).caseTColon( this );
    }


    /**
     * Always throws with the prepared message and never changes the text.
     */
    public void setText( @SuppressWarnings( "unused" ) String text )
    {
        throw new RuntimeException( message );
    }

}
