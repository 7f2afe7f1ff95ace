package com.mitebex.foundation.utility;

import java.util.ListResourceBundle;

/**
 * An empty ResourceBundle that can be used as an UI placeholder.
 */
public class EmptyResourceBundle
        extends ListResourceBundle
{
    /**
     * @see ListResourceBundle#getContents()
     */
    protected Object[][] getContents()
    {
        return RESOURCE_CONTENTS;
    }

    /**
     * Messages for this bundle.
     */
    private final static Object RESOURCE_CONTENTS[][] = {

        {"", ""},
    };
}
