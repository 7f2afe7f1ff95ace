/*
 * A fixed-text parser token: each constructor sets the text through the base-class setter, and the
 * overriding setText throws a message computed once at class load.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

/**
 * Division Token
 * 
 */
public final class TDiv extends Token
{

    private static final String message;


    /**
     * Each character is XORed with the key chosen by i % 5, so index 4 and index 9 both take the
     * fifth key.
     */
    static
    {
        // Decodes the message thrown when the fixed text is changed
        char[] strs0ref = "".toCharArray();
        {
            char[] data = strs0ref;
            for ( int i = 0; i < data.length; i++ )
            {
                switch ( i % 5 )
                {
                    case 0:
                        data[i] ^= 0x4F;
                        break;
                    case 1:
                        data[i] ^= 0x2B;
                        break;
                    case 2:
                        data[i] ^= 0x61;
                        break;
                    case 3:
                        data[i] ^= 0x7C;
                        break;
                    default:
                        data[i] ^= 0x6D;
                        break;
                }
            }
        }
        message = new String( strs0ref ).intern();
        ;
    }


    public TDiv()
    {
        // Bypasses the overriding setText, which would otherwise throw during construction.
        super.setText( "" );
    }


    public TDiv( int line, int pos )
    {
        super.setText( "" );
        setLine( line );
        setPos( pos );
    }


    public Object clone()
    {
        // The new token gets the same line and position; its text comes from the constructor.
        return new TDiv( getLine(), getPos() );
    }


    /**
     * Hands the token to caseTDiv; a Switch that is not an Analysis makes the cast fail.
     */
    public void apply( Switch sw )
    {
        ( ( Analysis ) sw ).caseTDiv( this );
    }


    /**
     * Always throws with the prepared message, so the text never changes after construction.
     */
    public void setText( @SuppressWarnings( "unused" ) String text )
    {
        throw new RuntimeException( message );
    }

}
