/*
 * Builds a display label for a recipient from a category string and its name parts. The
 * two-argument-group overload parses the category into RecipientCategory and picks one builder per
 * constant. The other overload adds a separator and a batch identifier after that label.
 * Separators and the category value that yields null come from STRINGS, which the static block
 * fills once when the class loads.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.foundation.utility.StringUtility;

public class RecipientNameUtility {
	
	/**
	 * Four-entry table: indices 0 and 1 are separators used by the builders, 2 joins the batch
	 * identifier, and 3 is a category value for which no label is built.
	 */
	private static final String[] STRINGS;

    public String getRecipientName( final String batchIdentifeirJSON, final String recipientCategory, final String recipientName, final String subName, final String firstName, 
    		final String lastname, final String deviceAddress ){
        
        // If the inner call returns null, StringBuilder appends the text "null" before the
        // separator.
        return new StringBuilder().append( getRecipientName( recipientCategory, recipientName, subName, firstName, lastname, deviceAddress ) ).append( STRINGS[2] ).append( batchIdentifeirJSON ).append( "" ).toString();
    }
    
    public String getRecipientName( final String recipientCategory, final String recipientName, final String subName, final String firstName, 
    		final String lastanme, final String deviceAddress ){
        String res = null;

        // A null category, or one equal to STRINGS[3], skips every builder and the method returns
        // null.
        if( recipientCategory != null && !recipientCategory.equals( STRINGS[3] ) ){
            // valueOf is case sensitive and throws IllegalArgumentException for text that matches
            // no constant name.
            final RecipientCategory recipCat = RecipientCategory.valueOf( recipientCategory );
            switch( recipCat ){
                case TEAM:
                    res = buildTeamRecipientName( recipientName, subName );
                    break;
                case PERSON:
                    res = buildPersonRecipientName( firstName, lastanme, recipientName );
                    break;
                case DEVICE:
                	res = buildDeviceRecipientName( firstName, lastanme, deviceAddress );
                	break;
                case GROUP:
                case DYNAMIC_TEAM:
                // GROUP, DYNAMIC_TEAM and any other constant use the recipient name alone.
                default:
                    res = buildTargetRecipientName( recipientName );
            }
        }
        return res;
    }

    private String buildTargetRecipientName( final String recipientName ){
        // Maps a name that StringUtility reports empty to an empty string, so this branch never
        // adds the text "null" for it.
        return StringUtility.isEmptyString( recipientName )? "" : recipientName;
    }
    
    private String buildTeamRecipientName( final String recipientName, final String subName ){
        // A null recipientName is appended as the text "null".
        final StringBuilder builder = new StringBuilder().append( recipientName );
        if( !StringUtility.isEmptyString( subName ) ){
            builder.append( STRINGS[0] ).append( subName );
        }
        return builder.toString();
    }
    
    private String buildPersonRecipientName( final String firstName, final String lastName, final String recipientName ){
        // For example "Ann" and "Lee" give "Ann Lee"; a null part appears as "null".
        final StringBuilder builder = new StringBuilder().append( firstName ).append( " " ).append( lastName );
        if( !StringUtility.isEmptyString( recipientName ) ){
            builder.append( STRINGS[1] ).append( recipientName ).append( "" );
        }
        return builder.toString();
    }
    
    private String buildDeviceRecipientName( final String firstName, final String lastName, final String deviceAddress ){
        final StringBuilder builder = new StringBuilder().append( firstName ).append( " " ).append( lastName );
        if( !StringUtility.isEmptyString( deviceAddress ) ){
            builder.append( STRINGS[0] ).append( deviceAddress );
        }
        return builder.toString();
    }
    
    //
    // static initializer
    //
    static{
    	// decodes the string table; each char is XORed with a five-value key
    	final String[] encryptedStrings = new String[ 4 ];
    	// Slots are filled in mode order: -1 via default, then 0, 1 and 2, so exactly four entries
    	// are written, matching the array size.
    	int encryptedIndex = 0;
    	String temp = "";
    	int mode = -1;
    	outer:
    	while( true ){
    		final int currentMode = mode;
    		mode = -1;
    		final char[] arr = temp.toCharArray();
    		int jx = 0;
    		boolean reset = false;
    		// The inner loop alternates: the reset branch sends control back to the XOR pass while
    		// characters remain, then stores the result once jx reaches the array length.
    		if( arr.length > 1 ){
    			reset = true;
    		}
    		while( true ){
    			if( !reset ){
    				for( int ix = jx; ix < arr.length; ix++ ){
    					int key;
    					// The key depends on position modulo 5, so the pattern repeats every five
    					// characters.
    					switch( jx % 5 ){
    					case 0:
    						key = 95;
    						break;
    					case 1:
    						key = 40;
    						break;
    					case 2:
    						key = 108;
    						break;
    					case 3:
    						key = 108;
    						break;
    					case 4:
    					default:
    						key = 107;
    						break;
    					}
    					arr[ ix ] ^= key;
    					jx++;
    				}
    				reset = true;
    			}else{
    				if( arr.length > jx ){
    					reset = false;
    					continue;
    				}
    				final String decoded = new String( arr ).intern();
    				switch( currentMode ){
    				case 0:
    				{
    					encryptedStrings[ encryptedIndex++ ] = decoded;
    					temp = "";
    					mode = 1;
    					continue outer;
    				}
    				case 1:
    				{
    					encryptedStrings[ encryptedIndex++ ] = decoded;
    					temp = "";
    					mode = 2;
    					continue outer;
    				}
    				case 2:
    					// The last slot uses the index without incrementing it and leaves both
    					// loops.
    					encryptedStrings[ encryptedIndex ] = decoded;
    					break outer;
    				default:
    				{
    					encryptedStrings[ encryptedIndex++ ] = decoded;
    					temp = "";
    					mode = 0;
    					continue outer;
    				}
    				}
    			}
    		}
    	}
    	// Published only after all four slots are set, before any method can read it.
    	STRINGS = encryptedStrings;
    }

}
