/*
 * Adds no members to Db2DataAccessor; it serves only as a type to implement.
 */
package com.obvivio.jdbc.db2.data;

public interface Db2ValueAccessor extends Db2DataAccessor {

}
