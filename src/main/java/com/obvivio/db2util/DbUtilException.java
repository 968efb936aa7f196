package com.obvivio.db2util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Checked error of the utility layer. It carries a numeric message code and its arguments; the
 * text comes from the bundle com.obvivio.db2util.UtilLocal (key = decimal code). A driver code
 * that the utility bundle does not hold (for example 6024 or 7072) is looked up in the driver
 * bundles.
 */
public class DbUtilException extends Exception
{
    private static final long serialVersionUID = 1L;

    // bundles searched in order for the text of a code
    private static final String[] BUNDLES = {
        "com.obvivio.db2util.UtilLocal",
        "com.obvivio.jdbc.db2base.BaseLocal",
        "com.obvivio.jdbc.db2.Db2Local"
    };

    private final int code;

    public DbUtilException(int code)
    {
        this(code, (String[]) null);
    }

    public DbUtilException(int code, String arg)
    {
        this(code, new String[] { arg });
    }

    public DbUtilException(int code, String[] args)
    {
        super(formatMessage(code, args));
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    private static String formatMessage(int code, String[] args)
    {
        String key = Integer.toString(code);
        for (String name : BUNDLES)
        {
            try
            {
                String text = ResourceBundle.getBundle(name).getString(key);
                return args == null ? text : MessageFormat.format(text, (Object[]) args);
            }
            catch (MissingResourceException e)
            {
                // not in this bundle; try the next one
            }
        }
        // No bundle holds the code: report the code and its arguments as they are.
        StringBuilder sb = new StringBuilder("[").append(key).append(']');
        if (args != null)
        {
            for (String a : args)
                sb.append(' ').append(a);
        }
        return sb.toString();
    }
}
