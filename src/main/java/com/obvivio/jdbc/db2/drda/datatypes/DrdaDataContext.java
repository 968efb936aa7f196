/*
 * Declares an empty interface in this package with no members.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

public interface DrdaDataContext
{

}
