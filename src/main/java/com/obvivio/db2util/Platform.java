package com.obvivio.db2util;

/**
 * Facts about the Java runtime the driver runs on.
 */
public final class Platform
{
    private Platform()
    {
    }

    /**
     * The Java version as a number: the feature release (17.0 for Java 17). Old-style checks such
     * as "> 1.4" hold for every such release.
     */
    public static float getJavaVersion()
    {
        return Runtime.version().feature();
    }
}
