package com.obvivio.jdbc.db2base;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a statement, in sets of one row each for a batch.
 */
public class ParameterList
{
    private final List<ParameterData[]> sets = new ArrayList<ParameterData[]>();

    public void addSet( ParameterData[] parameters )
    {
        sets.add( parameters );
    }

    /** The number of parameters in a set. */
    public int count()
    {
        return sets.isEmpty() ? 0 : sets.get( 0 ).length;
    }

    /** Parameter and set are numbered from 1. */
    public ParameterData getParameter( int index, int set )
    {
        return sets.get( set - 1 )[ index - 1 ];
    }
}
