/*
 * Builds a package from its home folder: the code directory and each jar in lib become its class
 * loader's URLs, and the factories' components are created in argument order. start runs the
 * components in that order and stop runs them in reverse. Features form a map from class to
 * instance that addFeature and removeFeature change, and getFeature throws FeatureNotSupported
 * when there is no entry.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.exception.PackageComponentException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A package: a home folder with its code and jars, the packages it extends, and its components
 */
public final class MartiniPackage
{
    private final MartiniPackageInfo info;
    private final List<MartiniPackage> parentPackages;
    private final MartiniPackageUrlClassLoader classLoader;
    private final List<PackageComponent> components = new ArrayList<>();
    /**
     * Keyed by the feature's runtime class, so getFeature must be given that exact class, not a
     * supertype.
     */
    private final Map<Class<? extends Feature>, Feature> features = new HashMap<>();

    public MartiniPackage(Path home, List<MartiniPackage> parentPackages, PackageComponentFactory<?>... componentFactories)
            throws MalformedURLException
    {
        // The absolute, normalized path makes the package name the last folder's real name even
        // when home is relative.
        this.info = new MartiniPackageInfo(home.toAbsolutePath().normalize().toFile());
        this.parentPackages = parentPackages;

        List<URL> urls = new ArrayList<>();
        urls.add(info.getServiceFile().toURI().toURL());
        // listFiles returns null when lib is absent or unreadable; the loop then runs over an
        // empty array.
        File[] jars = new File(info.getHome(), "lib").listFiles((dir, file) -> file.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
        {
            urls.add(jar.toURI().toURL());
        }
        // The parent is this class's own loader, not any parent package's loader.
        this.classLoader = new MartiniPackageUrlClassLoader(getName(), urls.toArray(new URL[0]), MartiniPackage.class.getClassLoader());

        for (PackageComponentFactory<?> factory : componentFactories)
        {
            // Components are made here, before start, and each one gets this package while the
            // constructor is still running.
            components.add(factory.createComponent(this));
        }
    }

    public String getName()
    {
        return info.getHome().getName();
    }

    public MartiniPackageInfo getInfo()
    {
        return info;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public List<MartiniPackage> getParentPackages()
    {
        return parentPackages;
    }

    public <T extends Feature> T getFeature(Class<T> type)
    {
        Feature feature = features.get(type);
        if (feature == null)
        {
            throw new FeatureNotSupported("Package '" + getName() + "' has no feature " + type.getName());
        }
        return type.cast(feature);
    }

    public void addFeature(Feature feature)
    {
        // A second feature of the same class replaces the first.
        features.put(feature.getClass(), feature);
    }

    public void removeFeature(Class<? extends Feature> type)
    {
        features.remove(type);
    }

    public void start() throws PackageComponentException
    {
        // The loop ends at the first component that throws, so the components started before it
        // stay started.
        for (PackageComponent component : components)
        {
            component.start();
        }
    }

    public void stop() throws PackageComponentException
    {
        // Reverse order, so later components stop before earlier ones.
        for (int i = components.size() - 1; i >= 0; i--)
        {
            components.get(i).stop();
        }
    }
}
