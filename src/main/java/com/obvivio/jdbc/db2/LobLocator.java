package com.obvivio.jdbc.db2;

/**
 * A LOB value that can be linked into a chain of values still to be loaded (DB2CachedResult loads
 * the chain before its cursor closes). T is the value class itself.
 */
public interface LobLocator<T>
{
    /** The value behind this link. */
    T getSelf();

    /** Links p at the end of the chain that starts here. */
    void attach(T p);
}
