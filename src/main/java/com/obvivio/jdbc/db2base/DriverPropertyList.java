package com.obvivio.jdbc.db2base;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection properties a driver knows, in order, with their descriptions, defaults and
 * choices.
 */
public class DriverPropertyList
{
    public static final class Entry
    {
        public final String name;
        public final String description;
        public final String defaultValue;
        public final String[] choices;
        public final boolean required;

        Entry( String name, String description, String defaultValue, String[] choices,
            boolean required )
        {
            this.name = name;
            this.description = description;
            this.defaultValue = defaultValue;
            this.choices = choices;
            this.required = required;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    public void add( String name, String description, String defaultValue, String[] choices,
        boolean required )
    {
        entries.add( new Entry( name, description, defaultValue, choices, required ) );
    }

    public List<Entry> entries()
    {
        return entries;
    }

    /** The entry of that name, matched without regard to case, or null. */
    public Entry find( String name )
    {
        for ( Entry entry : entries )
            if ( entry.name.equalsIgnoreCase( name ) )
                return entry;
        return null;
    }
}
