package io.toro.martini.ipackage;

/**
 * The type of the class loader that reloads a package's classes. Martini makes it elsewhere; this part only tells
 * its classes by the package name it carries.
 */
public abstract class MartiniPackageReloadingClassLoader extends ClassLoader
{
    private final String packageName;

    /**
     * Subclasses supply the package name and the parent; lookups go to the parent first, as with
     * the default ClassLoader delegation.
     */
    protected MartiniPackageReloadingClassLoader(String packageName, ClassLoader parent)
    {
        super(parent);
        this.packageName = packageName;
    }

    public String getPackageName()
    {
        return packageName;
    }
}
