/*
 * Holds the definition of a custom field for an organization: its name, a CustomType, a mandatory
 * flag, an optional set of list values and minimum and maximum bounds kept as text, plus external
 * sync data. Setters run incoming text through the inherited checkLength and checkRegex checks,
 * using labels from STRINGS, before storing it. The bounds are parsed only when read through
 * getMinValue and getMaxValue, and validateValue uses those to test a candidate value against the
 * field's type. The type defaults lazily to STRING when read while unset, so validation and the
 * type getters see a type even if none was set.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CustomFieldImpl extends TelviRoAuditableModelObject implements CustomField
{   
    /**
     * Built once by decode when the class loads. Index 4 goes with name, 0 with list values, 3
     * with max and 2 with min. Index 1 is passed to checkRegex as its third argument for both
     * bounds.
     */
    private static final String[] STRINGS = {
        decode( "" ),
        decode( "" ),
        decode( "" ),
        decode( "" ),
        decode( "" )
    };

    private long id;
    private String name;
    private CustomType type;
    private boolean mandatory;
    private Collection<String> values;
    private String max;
    private String min;
    private Organization organization;
    
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;

    
    public CustomFieldImpl()
    {
        mandatory = false;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId( long id )
    {
        this.id = id;
    }

    @Override
    public void setName( final String name )
    {        
        // Names get a length limit of 30 through the inherited check before they are stored.
        checkLength( STRINGS[4], name, null, 30 );
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public void setEnumType( final CustomType type )
    {
        this.type = type;
    }

    @Override
    public void setType( final String type )
    {
        // Converts the text with CustomType.convertToEnumType and then stores it through
        // setEnumType, the same path as the enum overload.
        this.setEnumType( CustomType.convertToEnumType( type ) );
    }
    
    @Override
    public void setType( final CustomType type )
    {
        this.setEnumType( type );
    }
    
    @Override
    public CustomType getEnumType()
    {
        // A field whose type was never set reads as STRING, and that default is written back so
        // later reads and validation agree.
        if ( type == null )
        {
            type = CustomType.STRING;
        }
        return type;
    }
    
    public String getDescription()
    {
        // Applies the same lazy STRING default as getEnumType, then returns that type's own
        // description.
        if ( type == null )
        {
            type = CustomType.STRING;
        }
        return type.getDescription();
    }

    @Override
    public String getType()
    {
        // Goes through getEnumType, so an unset type yields the STRING default as text, with its
        // first letter upper-cased.
        return StringUtility.initialUpperCase( getEnumType().toString() );
    }

    @Override
    public boolean isMandatory()
    {
        return mandatory;
    }
    
    @Override
    public void setMandatory( final boolean mandatory )
    {
        this.mandatory = mandatory;
    }

    @Override
    public boolean getMandatory()
    {
        return mandatory;
    }
    
    @Override
    public int compareTo(CustomField customField)
    {
        // Orders by name ignoring case and breaks ties by type text, so fields named "Size" and
        // "size" are ordered by their type.
        int result = this.getName().compareToIgnoreCase( customField.getName() );
        if ( result == 0 )
            result = this.getType().compareToIgnoreCase( customField.getType() );
        
        return result;
    }

    @Override
    public Collection<String> getValues()
    {
        // The set is created on first use so callers can add to it directly; as a HashSet it keeps
        // each value once.
        if ( values == null )
        {
            values = new HashSet<String>();
        }
        return values;
    }

    @Override
    public void setValues( final Collection<String> values )
    {
        // Every value gets the 100-character check, then the caller's collection itself is stored,
        // not a copy, so later changes to it show here.
        for ( final String value : values )
        {
            checkLength( STRINGS[0], value, null, 100 );
        }

        this.values = values;
    }

    @Override
    public boolean isListType()
    {
        boolean isListType = false;

        // Only LIST counts as a list type; every other type leaves the result false.
        switch ( getEnumType() )
        {
        case LIST:
            isListType = true;
            break;
        }

        return isListType;
    }

    @Override
    public void addValue( final String value )
    {
        // The length check runs before the null test, so a null value still reaches checkLength
        // but is never added.
        checkLength( STRINGS[0], value, null, 100 );
        if ( value != null )
        {
            getValues().add( value );
        }
    }

    @Override
    public void addValues( final Collection<String> values )
    {
        // A null collection is ignored; each element goes through addValue, so it gets the same
        // check and null skipping.
        if ( values != null )
        {
            for ( final String value : values )
            {
                addValue( value );
            }
        }
    }

    @Override
    public void removeValue( final String value )
    {
        // Null is ignored, so it never reaches the set.
        if ( value != null )
        {
            getValues().remove( value );
        }
    }

    @Override
    public void removeValues( final Collection<String> values )
    {
        if ( values != null )
        {
            getValues().removeAll( values );
        }
    }

    @Override
    public String getMax()
    {
        return max;
    }

    @Override
    public int getMaxValue()
    {
        // An unset or non-numeric max means no upper limit: "10" gives 10, while null or "ten"
        // makes parseInt throw NumberFormatException, giving Integer.MAX_VALUE.
        try
        {
            return Integer.parseInt( getMax() );
        }
        catch ( final NumberFormatException e )
        {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void setMax( final String max )
    {
        // A bound may be at most 10 characters and must also pass checkRegex with the shared value
        // at index 1.
        checkLength( STRINGS[3], max, null, 10 );
        checkRegex( STRINGS[3], max, STRINGS[1] );
        this.max = max;
    }

    @Override
    public String getMin()
    {
        return min;
    }

    @Override
    public int getMinValue()
    {
        // Mirrors getMaxValue: an unset or non-numeric min reads as Integer.MIN_VALUE, so there is
        // no lower limit.
        try
        {
            return Integer.parseInt( getMin() );
        }
        catch ( final NumberFormatException e )
        {
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public void setMin( final String min )
    {
        checkLength( STRINGS[2], min, null, 10 );
        checkRegex( STRINGS[2], min, STRINGS[1] );
        this.min = min;
    }

    @Override
    public Organization getOrganization()
    {
        return organization;
    }

    @Override
    public void setOrganization( Organization organization )
    {
        this.organization = organization;
    }

    @Override
    public boolean validateValue( final String value )
    {
        boolean result = false;

        if ( value != null )
        {
            // Surrounding spaces are dropped first, so " 42 " is checked as 42; a null value is
            // always invalid.
            final String newValue = value.trim();

            // STRING and LIST test the length, while INTEGER and FLOAT test the parsed number,
            // both against the same min and max bounds.
            switch ( getEnumType() )
            {
            case INTEGER:
                result = validateInteger( newValue );
                break;
            case FLOAT:
                result = validateFloat( newValue );
                break;
            case STRING:
            case LIST:
                result = validateString( newValue );
                break;
            }
        }

        return result;
    }

    private boolean validateString( final String value )
    {
        // Here the bounds limit the character count: with min "2" and max "5", "abc" (3) passes
        // and "abcdef" (6) fails.
        return ( value.length() >= getMinValue() && value.length() <= getMaxValue() );
    }

    private boolean validateInteger( final String value )
    {
        boolean result = false;
        try
        {
            // Text that is not a whole number, such as "3.5", throws and leaves the result false;
            // "7" fails when max is "5".
            final int integer = Integer.parseInt( value );
            result = ( integer >= getMinValue() && integer <= getMaxValue() );
        }
        catch ( final NumberFormatException e )
        {
        	// Ignore
        }

        return result;
    }

    private boolean validateFloat( final String value )
    {
        boolean result = false;
        try
        {
            final float fl = Float.parseFloat( value );
            // The int bounds are widened to float for the comparison, so "3.5" passes with min "1"
            // and max "5".
            result = ( fl >= getMinValue() && fl <= getMaxValue() );
        }
        catch ( final NumberFormatException e )
        {
        	// Ignore
        }
        
        return result;
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Passes the name, the type (STRING if unset), max and min to the inherited
        // createEquatesList.
        return createEquatesList( getName(), getEnumType(), getMax(), getMin() );
    }

	@Override
	public String getExternalKey() {
		return externalKey;
	}

	@Override
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	@Override
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	@Override
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
    
    @Override
	public Timestamp getLastSyncDate() {
		return this.lastSyncDate;
	}

	@Override
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
	
	@Override
	public boolean isNew() 
    {
        // An id of 0, the field's default before any id is assigned, marks the object as new.
        if ( getId() == 0 ) 
        {
            return true;
        }
        return false;
    }

    // Turns a scrambled string literal back into its plain form
    private static String decode( final String encoded )
    {
        final char[] chars = encoded.toCharArray();
        // A one-character input is XORed with 0x7d here and then XORed again by the loop below.
        if ( chars.length == 1 )
        {
            chars[0] ^= 0x7d;
        }
        // Each character is XORed with one of five fixed masks chosen by its position modulo 5,
        // and the resulting string is interned.
        for ( int i = 0; i < chars.length; i++ )
        {
            final int mask;
            switch ( i % 5 )
            {
            case 0:
                mask = 41;
                break;
            case 1:
                mask = 46;
                break;
            case 2:
                mask = 65;
                break;
            case 3:
                mask = 52;
                break;
            default:
                mask = 125;
                break;
            }
            chars[i] = (char) ( chars[i] ^ mask );
        }
        return new String( chars ).intern();
    }
}
