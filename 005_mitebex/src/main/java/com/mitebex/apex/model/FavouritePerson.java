/*
 * Pairs a Person with the time it was last used and orders such pairs most recent first, falling
 * back to the person's target name when two times are equal; equality rests on the person alone.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class FavouritePerson extends TelviRoObject implements Comparable
{

    private Person person;
    private Timestamp lastUsed;


    public FavouritePerson()
    {
        // Without a given time, the no-argument and Person constructors stamp the current time.
        lastUsed = new Timestamp(new Date().getTime());
    }


    public FavouritePerson( Person person )
    {
        this.person = person;
        lastUsed = new Timestamp(new Date().getTime());
    }


    public FavouritePerson( Person person, Timestamp lastUsed )
    {
        this.person = person;
        this.lastUsed = lastUsed;
    }


    public void setPerson( Person person )
    {
        this.person = person;
    }


    public Person getPerson()
    {
        return person;
    }


    public void setLastUsed( Timestamp lastUsed )
    {
        this.lastUsed = lastUsed;
    }


    public Date getLastUsed()
    {
        return lastUsed;
    }


    public List<Object> registerMyEquates()
    {
        return createEquatesList( new Object[] { getPerson() } );
    }


    public int compareTo( Object arg0 )
    {
        FavouritePerson fp = (FavouritePerson) arg0;

        int result = 0;
        // Argument order is reversed so later times sort first: this used at 10:00 and fp at 9:00
        // gives a negative result, placing this ahead.
        result = fp.getLastUsed().compareTo( this.getLastUsed() );
        if ( result == 0 )
        {
            result = this.getPerson().getTargetName().compareTo( fp.getPerson().getTargetName() );
        }
        return result;
    }

}
