package io.toro.martini.ipackage;

/**
 * Makes a package's component; a package starts its components in the order of its factories
 */
public interface PackageComponentFactory<T extends PackageComponent>
{
    /**
     * Called once for each factory while the package is built, before the package starts.
     */
    T createComponent(MartiniPackage packageContext);
}
