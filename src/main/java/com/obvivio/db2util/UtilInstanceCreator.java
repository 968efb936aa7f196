package com.obvivio.db2util;

/**
 * Builds a new instance when UtilCacheableObjectCacheManager has no pooled one of the class.
 */
public interface UtilInstanceCreator<T>
{
    T createInstance(IUtilCacheableArgs args);
}
