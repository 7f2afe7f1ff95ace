/*
 * A parser token whose text is set only while it is constructed, through the base-class setter;
 * afterwards setText throws a message that the static initializer prepares a single time.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

/**
 * Comma Token
 * 
 */
public final class TComma extends Token
{

    private static final String message;


    /**
     * Builds the message once: the key cycles through five bytes, so index 6 takes the second key
     * because 6 % 5 is 1.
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
                        data[i] ^= 0x15;
                        break;
                    case 1:
                        data[i] ^= 0x60;
                        break;
                    case 2:
                        data[i] ^= 0x13;
                        break;
                    case 3:
                        data[i] ^= 0x33;
                        break;
                    default:
                        data[i] ^= 0x0D;
                        break;
                }
            }
        }
        message = new String( strs0ref ).intern();
        ;
    }


    public TComma()
    {
        // The base setter is called directly because this class overrides setText to throw.
        super.setText( "" );
    }


    public TComma( int line, int pos )
    {
        super.setText( "" );
        setLine( line );
        setPos( pos );
    }


    public Object clone()
    {
        // Copies line and position into a new token, whose constructor sets the same text.
        return new TComma( getLine(), getPos() );
    }


    /**
     * Double dispatch to caseTComma; a visitor that is not an Analysis causes a
     * ClassCastException.
     */
    public void apply( Switch sw )
    {
        ( ( Analysis ) sw ).caseTComma( this );
    }


    /**
     * Rejects every attempt to change the text by throwing the prepared message.
     */
    public void setText( @SuppressWarnings( "unused" ) String text )
    {
        throw new RuntimeException( message );
    }

}
