package com.obvivio.db2util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks message texts up by their numeric code in a resource bundle. The bundle keys are the
 * decimal codes; the arguments are substituted later by the caller's MessageFormat.
 */
public class UtilLocalMessages
{
    private ResourceBundle resourceBundle;

    public void setResourceBundle( ResourceBundle resourceBundle )
    {
        this.resourceBundle = resourceBundle;
    }

    /**
     * @throws MissingResourceException when the bundle has no text for the code
     */
    public String getMessage( int msgCode, String[] args ) throws MissingResourceException
    {
        if ( resourceBundle == null )
            throw new MissingResourceException( "No message bundle", getClass().getName(),
                String.valueOf( msgCode ) );

        return resourceBundle.getString( String.valueOf( msgCode ) );
    }
}
