/*
 * Scans the package's class loader for Groovy extension module descriptors and registers each one
 * located under the package home with the global Groovy meta-class registry. It records the
 * methods added per class on the shared GroovyFeature. When compilation is enabled, it first
 * compiles any listed extension class that has a Groovy source but no class file. For this it uses
 * the compiler engine from the same feature, so the compiler engine component must already be
 * started or those compile calls fail and are logged. Stopping undoes the registration: modules
 * are removed by name, this package's methods are removed from the MOP lists and the registry's
 * instance methods, and meta classes of package-loaded classes are dropped.
 */
package io.toro.martini.ipackage;

import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.exception.PackageComponentException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.metaclass.MetaClassRegistryImpl;
import org.codehaus.groovy.util.FastArray;

final class GroovyExtensionModuleComponent extends PackageComponent
{
    private static final String COMPONENT_NAME = "Groovy Extension Module Component";
    /**
     * The dot is quoted so it matches literally, turning "a.b.C" into the relative path "a/b/C".
     */
    private static final Pattern DOT_PATTERN = Pattern.compile(Pattern.quote("."));
    /**
     * Splits on a comma, semicolon or single space, e.g. "a.B, c.D" yields "a.B", "" and "c.D";
     * empty tokens are skipped when compiling.
     */
    private static final Pattern EXT_CLASSES_DELIMITER_PATTERN = Pattern.compile("[,; ]");

    /**
     * Names registered by the last start; null before a start and after a stop, which stopInternal
     * checks before iterating.
     */
    private Set<String> loadedExtensionModuleNames;

    /**
     * Methods this package added to each class's MOP; the GroovyFeature holds this same map
     * instance, and stop sets it to null.
     */
    private Map<CachedClass, List<MetaMethod>> extensionModuleMethods;

    /**
     * Read inside startInternal, so the setter only takes effect when it is called before start.
     */
    private boolean compileExtensionClasses = true;

    GroovyExtensionModuleComponent(MartiniPackage martiniPackage)
    {
        super(martiniPackage, COMPONENT_NAME);
    }

    public void setCompileExtensionClasses(boolean compileExtensionClasses)
    {
        this.compileExtensionClasses = compileExtensionClasses;
    }

    @Override
    protected void validateInternal()
    {
        // no-op
    }

    @Override
    protected void internalRollback()
    {
        try
        {
            stopInternal();
        }
        catch (PackageComponentException e)
        {
            logger.warn("There was a problem trying to rollback component '{}'", getName(), e);
        }
    }

    @Override
    protected void startInternal()
    {
        ClassLoader loader = getMartiniPackage().getClassLoader();

        Enumeration<URL> resources;
        try
        {
            // getResources also returns descriptors visible through parent class loaders; the
            // package-home check below filters those out.
            resources = loader.getResources("META-INF/services/org.codehaus.groovy.runtime.ExtensionModule");
        }
        catch (IOException e)
        {
            logger.warn("Failed to load Extension module resource." +
                    " Extension module scanning has been disabled", e);
            // Returning here leaves both fields null and never touches the GroovyFeature.
            return;
        }

        Path packageHome = getMartiniPackage().getInfo().getHome().toPath();

        Set<String> moduleNames = new HashSet<>();
        Map<CachedClass, List<MetaMethod>> moduleMethods = new HashMap<>();

        while (resources.hasMoreElements())
        {
            URL url = resources.nextElement();

            Path moduleMetaInf;
            try
            {
                moduleMetaInf = Paths.get(url.toURI());
            }
            catch (URISyntaxException e)
            {
                throw new AssertionError(e);
            }
            catch (FileSystemNotFoundException e)
            {
                // No file system for the URL's scheme; strip the outer protocol and retry
                String str = url.toString();
                // Strips the outer scheme, e.g. "jar:file:/p/lib.jar!/META-INF/..." becomes
                // "file:/p/lib.jar!/META-INF/...", giving a path that the startsWith check can
                // compare with the package home.
                str = str.substring(url.getProtocol().length() + 1);
                moduleMetaInf = Paths.get(URI.create(str));
            }

            // Only descriptors under this package's home belong to it; descriptors from parent
            // packages or the platform are skipped.
            if (!moduleMetaInf.startsWith(packageHome))
            {
                continue;
            }

            logger.debug("Adding extension module defined in '{}'", url);

            Properties props = new Properties();
            try
            {
                try (InputStream is = url.openStream())
                {
                    props.load(is);
                }
            }
            catch (IOException e)
            {
                logger.warn("Unable to load extension module properties file '{}'", url.toString(), e);
                continue;
            }

            // A descriptor without a module name is skipped entirely, so none of its classes are
            // compiled or registered.
            String moduleName = props.getProperty("moduleName");
            if (moduleName == null || moduleName.length() == 0)
            {
                logger.warn("Extension module defined in '{}' is not added. No module name found", url);
                continue;
            }

            // Within one start, the first descriptor with a given name wins; later duplicates are
            // logged and skipped.
            if (moduleNames.contains(moduleName))
            {
                logger.warn("Martini Package Extension Module conflicts. " +
                        "Module '{}' already exists. Skipping module defined in '{}'", moduleName, moduleMetaInf);
                continue;
            }

            moduleNames.add(moduleName);
            // Compiling comes before registration so the registry can load the extension classes
            // through the package class loader.
            if (compileExtensionClasses)
            {
                compileExtensionClasses(props);
            }

            MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl) GroovySystem.getMetaClassRegistry();
            // The registry adds this module's methods to moduleMethods, which keeps growing across
            // all descriptors of this start.
            metaClassRegistry.registerExtensionModuleFromProperties(props, loader, moduleMethods);

            // add remaining methods to MOP
            for (Iterator<Map.Entry<CachedClass, List<MetaMethod>>> it = moduleMethods.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<CachedClass, List<MetaMethod>> entry = it.next();
                CachedClass cls = entry.getKey();
                List<MetaMethod> methods = entry.getValue();

                try
                {
                    // If the MOP rejects a class's methods, that entry is removed from the map, so
                    // stop will not try to remove methods that were never added.
                    cls.addNewMopMethods(methods);
                }
                catch (GroovyRuntimeException e)
                {
                    // if the MOP methods could not be added, do not add the methods to instance
                    // methods either
                    it.remove();
                    logger.warn("Error adding new methods [{}] to class [{}]",
                            getMethodsSignatures(methods), cls.getTheClass().getName(), e);
                }
            }
        }

        // The fields are assigned only after the scan finishes, so stop sees either the complete
        // result or null.
        this.loadedExtensionModuleNames = moduleNames;
        this.extensionModuleMethods = moduleMethods;

        GroovyFeature feature;
        try
        {
            feature = getMartiniPackage().getFeature(GroovyFeature.class);
        }
        catch (FeatureNotSupported ignored)
        {
            feature = new GroovyFeature(getMartiniPackage());
            getMartiniPackage().addFeature(feature);
        }

        // The feature stores this exact map instance, not a copy.
        feature.setExtensionModuleMethods(extensionModuleMethods);
    }

    @Override
    protected void stopInternal() throws PackageComponentException
    {
        // The cast assumes the default registry implementation, which exposes the module registry
        // and the instance method array used below.
        MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl) GroovySystem.getMetaClassRegistry();

        // remove extension module
        if (loadedExtensionModuleNames != null)
        {
            for (String moduleName : loadedExtensionModuleNames)
            {
                // A name that is no longer in the registry is ignored.
                ExtensionModule em = metaClassRegistry.getModuleRegistry().getModule(moduleName);
                if (em != null)
                {
                    metaClassRegistry.getModuleRegistry().removeModule(em);
                }
            }
            loadedExtensionModuleNames = null;
        }

        // remove added instance/MOP methods
        if (extensionModuleMethods != null)
        {
            FastArray instanceMethods = metaClassRegistry.getInstanceMethods();
            // A mutable snapshot of the registry's instance methods; every method this package
            // added is taken out of it below.
            List<Object> metaMethods = new ArrayList<>(Arrays.asList(instanceMethods.getArray()));

            for (Map.Entry<CachedClass, List<MetaMethod>> entry : extensionModuleMethods.entrySet())
            {
                CachedClass cls = entry.getKey();
                List<MetaMethod> addedMethods = entry.getValue();

                // remove MOP methods
                MetaMethod[] methods = cls.getNewMetaMethods();
                List<MetaMethod> keepMethods = new ArrayList<>();
                for (MetaMethod metaMethod: methods)
                {
                    if (!addedMethods.contains(metaMethod))
                    {
                        keepMethods.add(metaMethod);
                    }
                    else
                    {
                        metaMethods.remove(metaMethod);
                    }
                }

                try
                {
                    // A failure here is logged and the loop continues with the remaining classes.
                    cls.setNewMopMethods(keepMethods);
                }
                catch (GroovyRuntimeException e)
                {
                    logger.warn("Error removing added methods [{}] to class [{}]",
                            getMethodsSignatures(addedMethods), cls.getTheClass().getName(), e);
                }
                // remove instance methods
                instanceMethods.clear();
                // The registry array is rewritten from the cumulative snapshot after every class,
                // so the final content reflects all removals.
                instanceMethods.addAll(metaMethods);
            }
        }

        // remove the meta classes of classes loaded by this package's class loaders
        for (Iterator<MetaClass> it = metaClassRegistry.iterator(); it.hasNext(); )
        {
            MetaClass metaClass = it.next();
            // A meta class is dropped when its class's loader chain resolves to this package's
            // name.
            if (isPackageClassLoader(metaClass.getTheClass().getClassLoader()))
            {
                metaClassRegistry.removeMetaClass(metaClass.getTheClass());
            }
        }

        extensionModuleMethods = null;

        // Removing the feature also removes the compiler engine that the other component set on
        // it.
        getMartiniPackage().removeFeature(GroovyFeature.class);
    }

    /**
     * Joins the signatures with ", ", e.g. two methods render as "sigA, sigB".
     */
    private String getMethodsSignatures(List<MetaMethod> methods)
    {
        return methods.stream()
                .map(MetaMethod::getSignature)
                .collect(Collectors.joining(", "));
    }

    private boolean isPackageClassLoader(ClassLoader classLoader)
    {
        // Classes loaded by the bootstrap loader report a null loader and never belong to a
        // package.
        if (classLoader == null)
        {
            return false;
        }

        String packageName = getPackageNameFromClassLoader(classLoader);
        return getMartiniPackage().getName().equals(packageName);
    }

    /**
     * Walks up the parent chain until a loader reports a package name, e.g. a plain loader whose
     * parent is a MartiniPackageUrlClassLoader for "core" yields "core"; returns null when no
     * loader in the chain reports one.
     */
    private String getPackageNameFromClassLoader(ClassLoader classLoader)
    {
        if (classLoader == null) {
            return null;
        }

        String packageName = null;
        if (classLoader instanceof MartiniPackageUrlClassLoader)
        {
            packageName = ((MartiniPackageUrlClassLoader) classLoader).getPackageName();
        }

        if (classLoader instanceof MartiniPackageReloadingClassLoader)
        {
            packageName = ((MartiniPackageReloadingClassLoader) classLoader).getPackageName();
        }

        if (packageName == null)
        {
            return getPackageNameFromClassLoader(classLoader.getParent());
        }
        return packageName;
    }

    private void compileExtensionClasses(Properties props)
    {
        // A missing property defaults to "", which splits into a single empty token that is
        // skipped.
        String[] extensionClasses = EXT_CLASSES_DELIMITER_PATTERN.split(props.getProperty("extensionClasses", "").trim());
        String[] staticExtensionClasses = EXT_CLASSES_DELIMITER_PATTERN.split(props.getProperty("staticExtensionClasses", "").trim());

        List<String> classes = new ArrayList<>(Arrays.asList(extensionClasses));
        classes.addAll(Arrays.asList(staticExtensionClasses));

        // Relies on the compiler engine component having set the feature's engine; if that
        // component is not started, the wrapper throws IllegalStateException, which the catch
        // below logs.
        GroovyFeature feature = getMartiniPackage().getFeature(GroovyFeature.class);
        GroovyCompilerEngine compilerEngine = feature.getCompilerEngine();

        for (String clazz: classes)
        {
            if ("".equals(clazz))
            {
                continue;
            }
            String path = DOT_PATTERN.matcher(clazz).replaceAll("/");
            Path codeFolder = getMartiniPackage().getInfo().getServiceFile().toPath();
            // For "a.B" this checks codeFolder/a/B.class; an existing class file counts as present
            // without any comparison with the source.
            Path classFile = codeFolder.resolve(path.concat(".class"));
            if (Files.exists(classFile))
            {
                // skip compile if class file exists
                continue;
            }
            Path sourceFile = codeFolder.resolve(path.concat(".groovy"));
            if (!Files.exists(sourceFile))
            {
                logger.error("The source file of extension class '" + clazz
                        + "' is expected to be in '" + sourceFile + "'");
                continue;
            }

            try
            {
                // Output goes into the service folder itself, so on the next start the class file
                // is found and compilation is skipped.
                compilerEngine.compile(sourceFile, codeFolder, true);
            }
            catch (Throwable e)
            {
                logger.error("Unable to compile the source file '" + sourceFile
                        + "' of extension class '" + clazz + "'", e);
            }
        }
    }
}
