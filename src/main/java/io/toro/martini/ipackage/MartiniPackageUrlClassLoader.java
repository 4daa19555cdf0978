package io.toro.martini.ipackage;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a package's classes and resources from its code folder and its jars
 */
public final class MartiniPackageUrlClassLoader extends URLClassLoader
{
    private final String packageName;

    /**
     * The package name is only carried. The URLs are searched in the order given, after the
     * parent.
     */
    MartiniPackageUrlClassLoader(String packageName, URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        this.packageName = packageName;
    }

    public String getPackageName()
    {
        return packageName;
    }
}
