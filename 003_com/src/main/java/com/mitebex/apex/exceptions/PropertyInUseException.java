package com.mitebex.apex.exceptions;

import com.quabelor.reb.client.properties.PropertyMessages;
import com.quabelor.reb.helper.ListUtil;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An exception for a {@code Property} that is in use by at least one of a {@code Panel} and
 * {@code Person}.
 */
public class PropertyInUseException extends InternationalizedCheckedException
{
    private List<String> panelNames;
    private List<String> personProfileNames;

    /**
     * The constructor always passes the combined key. getUserMessageKey chooses the actual key at
     * call time, depending on which lists are non-empty.
     */
    private static final String MESSAGE_KEY = PropertyMessages.PROPERTY_IN_USE_BY_PANEL_AND_PERSON_PROFILE
            .toString();
    private static final String TECHNICAL_MESSAGE = "Property is in use by either a panel or person property.";

    /**
     * This constructor leaves both lists null.
     */
    @SuppressWarnings("unused")
    private PropertyInUseException()
    {
    }

    /**
     * @param panelNames
     *            The list of names of {@code Panel}s that use the property.
     * @param personProfileNames
     *            The list of names of {@code PersonProfile}s that use the property.
     */
    public PropertyInUseException(List<String> panelNames, List<String> personProfileNames)
    {
        super( MESSAGE_KEY, TECHNICAL_MESSAGE );

        // Null lists are rejected. Empty lists are allowed, and they decide which key
        // getUserMessageKey returns.
        NullUtil.assertNotNull( panelNames, "panelNames" );
        NullUtil.assertNotNull( personProfileNames, "personProfileNames" );

        // Copies are taken, so later changes to the caller's lists do not change the message.
        this.panelNames = new ArrayList<String>( panelNames );
        this.personProfileNames = new ArrayList<String>( personProfileNames );
    }

    /**
     * {@inheritDoc}
     * 
     * @return If the property is in use by either PersonProfiles or Panels:
     *         <ul>
     *         <li>If the property is in use by both PersonProfiles and Panels:
     *         {@link PropertyMessages#PROPERTY_IN_USE_BY_PANEL_AND_PERSON_PROFILE}.</li>
     *         <li>If the property is in use by PersonProfiles but not Panels:
     *         {@link PropertyMessages#PROPERTY_IN_USE_BY_PERSON_PROFILE}.</li>
     *         <li>If the property is in use by Panels but not PersonProfiles:
     *         {@link PropertyMessages#PROPERTY_IN_USE_BY_PANEL}.</li>
     *         </ul>
     */
    @Override
    public String getUserMessageKey()
    {
        String returnValue;

        // If the property is in use by both PersonProfiles and Panels:
        if ( !panelNames.isEmpty() && !personProfileNames.isEmpty() )
        {
            returnValue = PropertyMessages.PROPERTY_IN_USE_BY_PANEL_AND_PERSON_PROFILE.toString();
        }
        // If the property is in use by Panels but not PersonProfiles:
        else if ( !panelNames.isEmpty() )
        {
            returnValue = PropertyMessages.PROPERTY_IN_USE_BY_PANEL.toString();
        }
        // If the property is in use by PersonProfiles but not Panels:
        else if ( !personProfileNames.isEmpty() )
        {
            returnValue = PropertyMessages.PROPERTY_IN_USE_BY_PERSON_PROFILE.toString();
        }
        else
        {
            // Neither list has any names.
            returnValue = "error calculating message key";
        }

        return returnValue;
    }

    /**
     * {@inheritDoc}
     * 
     * @return The list of message parameters in order: The comma-delimited list of names of
     *         Panels, then the comma-delimited list of names of PersonProfiles.
     */
    @Override
    public List<String> getMessageParameters()
    {
        ArrayList<String> returnValue = new ArrayList<String>();

        // Both parameters are always added, even for an empty list. This keeps their positions
        // fixed: panel names first, then person profile names.
        returnValue.add( displayStringForList( panelNames ) );
        returnValue.add( displayStringForList( personProfileNames ) );

        return returnValue;
    }

    /**
     * @param list
     *            List to get the display string for.
     * @return The joined, comma-delimited list of list values.
     */
    private static String displayStringForList(List<String> list)
    {
        return ListUtil.listToString( list, "," );
    }
}
