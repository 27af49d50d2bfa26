/*
 * Builds a DelegateLastClassLoader for a dex path, which searches that dex before its given parent
 * loader.
 */
package app.dynamite.compat;

import dalvik.system.DelegateLastClassLoader;

public final class ClassLoaderFactory
{
    public static DelegateLastClassLoader createClassLoader(final String dexPath, final ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }
}
