package com.obvivio.jdbc.db2base;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class allows for the use of different resource files for each driver.
 */
public final class BaseMessages 
{
	private BaseLocalMessages localMessages;
	
	private static BaseLocalMessages defaultMessages;
    /**
     * Runs at class initialization. If the BaseLocal bundle is missing, the class cannot
     * initialize.
     */
    static 
    {
        ResourceBundle defaultResBundle =
            ResourceBundle.getBundle("com.obvivio.jdbc.db2base.BaseLocal");

        defaultMessages = new BaseLocalMessages();
        defaultMessages.setResourceBundle( defaultResBundle );
    }
    
	private String driverName;
	
    public BaseMessages( String drvName ) throws SQLException
    {
        driverName = drvName;
        loadLocalMessages();
    }
    
    public BaseMessages()
     throws SQLException
    {
        // Uses the base bundle as its local messages, and an empty driver name in the prefix.
        driverName = "";
        String resBundleNm = "com.obvivio.jdbc.db2base.BaseLocal";
        
        try
        {
            ResourceBundle resBundle =
               ResourceBundle.getBundle( resBundleNm );
            
            Class messagesClass =
               Class.forName( resBundleNm + "Messages" );

            localMessages = (BaseLocalMessages)messagesClass.newInstance();
            localMessages.setResourceBundle( resBundle );       
        }
        catch ( Exception e )
        {
            // Any failure, including a class that is not a BaseLocalMessages, becomes an
            // SQLException carrying only the message.
            throw new SQLException( e.getMessage() );
        }
    }
     

    private final void loadLocalMessages() 
     throws SQLException
    {
        // For driver name "Db2" the bundle is com.obvivio.jdbc.db2.Db2Local and the class is
        // com.obvivio.jdbc.db2.Db2LocalMessages. Both must exist.
        String resBundleNm =
           "com.obvivio.jdbc." +
           driverName.toLowerCase() +
           "." +
           driverName +
           "Local";

        try
        {
            ResourceBundle resBundle =
               ResourceBundle.getBundle( resBundleNm );
            
            Class messagesClass =
               Class.forName( resBundleNm + "Messages" );

            localMessages = (BaseLocalMessages)messagesClass.newInstance();
            localMessages.setResourceBundle( resBundle );       
        }
        catch ( Exception e )
        {
            // Any failure, including a class that is not a BaseLocalMessages, becomes an
            // SQLException carrying only the message.
            throw new SQLException( e.getMessage() );
        }
    }

    public final BaseLocalMessages getLocalMessages() 
    {
        return localMessages;
    }

    public final BaseLocalMessages getDefaultMessages() 
    {
        return defaultMessages;
    }

	
    /**
     * This method accepts a message code and a list of string
     * arguments and builds the formatted message.
     * <p>
     * @param msgCode the message code
     * @param args    the argument list of String objects
     * @param repeatDriverName whether the driver name is repeated in the message prefix
     * @return the formatted message
     */
    public String getMessage( int msgCode,
                                 String[] args,
                                 boolean repeatDriverName )
    {
    	String completeMessage = null;

        // First, load the specific resource bundle of the
        // specific driver (cf sub class).
    	if (localMessages != null)
    	{
	        try
	        {
	            completeMessage = localMessages.getMessage( msgCode, args );
	        }
	        catch( MissingResourceException mre ) {
	            // The indicated message code was not found, so use the
	            // default messages
	        }
    	}
    	
    	// Reached when localMessages is null or lacks the code; the shared default set is tried
    	// next.
    	if (completeMessage == null)
    	{
	        try
	        {
	            completeMessage = defaultMessages.getMessage( msgCode, args );
	        }
	        catch( MissingResourceException mre ) {
	            // If the default message isn't found either, return an
	            // internal error caused by missing text
	            completeMessage = "(Internal Error) Message " + msgCode + " not found.";
	            // Dropping args keeps MessageFormat from parsing the fallback text.
	            args = null;
	        }
    	}

        return formatMessage( completeMessage, args, repeatDriverName );
    }


    /**
     * @param completeMessage the message text
     * @param args an array of Strings used as substitution parameters
     * @param repeatDriverName whether the driver name is repeated in the prefix
     * @return the complete formatted message
     */
    protected String formatMessage( String completeMessage,
                                           String[] args,
                                           boolean repeatDriverName )
    {
        // The prefix is joined before formatting, so MessageFormat parses it too. A quote or brace
        // in the driver name is read as pattern syntax.
        String prefix = "[ActuateDD][" + driverName + " JDBC Driver]";

        // For example, repeatDriverName with driverName "Db2" gives "[ActuateDD][Db2 JDBC
        // Driver][Db2]".
        if ( repeatDriverName )
        {
            prefix = prefix + "[" + driverName + "]";
        }

        completeMessage = prefix + completeMessage;

        if ( args != null )
        {
            Object[] substitutions = args;

            completeMessage = MessageFormat.format( completeMessage, substitutions );
        }

        return completeMessage;
    }
}
