/*
 * Builds a per-package Groovy compiler engine when the component starts and publishes it through
 * the package's shared GroovyFeature. If no earlier component has added that feature, it is
 * created here. The engine looks up Groovy source names in the package's service folder first,
 * then in those of its parent packages. Callers get the engine only inside an inner wrapper that
 * checks the component's state on every call, so a handle kept before start or after stop throws
 * IllegalStateException instead of compiling. Stopping removes the whole GroovyFeature from the
 * package.
 */
package io.toro.martini.ipackage;

import groovy.lang.Binding;

import io.toro.martini.GScript;
import io.toro.martini.GroovyClassInfo;
import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.GroovyCompilerEngineImpl;
import io.toro.martini.ReadOnlyModuleNode;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.exception.PackageComponentException;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

final class GroovyCompilerEngineComponent extends PackageComponent
{
    private static final String COMPONENT_NAME = "Groovy Compiler Engine Component";

    private final GroovyCompilerEngineConfigProvider configProvider;

    /**
     * The config provider is only read inside startInternal, so each start compiles with whatever
     * configuration the supplier returns at that moment.
     */
    GroovyCompilerEngineComponent(MartiniPackage martiniPackage, GroovyCompilerEngineConfigProvider configProvider)
    {
        super(martiniPackage, COMPONENT_NAME);
        this.configProvider = configProvider;
    }

    /**
     * Rollback reuses stopInternal and logs its failure instead of rethrowing, so rolling back
     * never throws a PackageComponentException.
     */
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
    protected void startInternal() throws PackageComponentException
    {
        // A fresh engine is built on every start, using the supplier's configuration and the
        // package's own class loader.
        GroovyCompilerEngineImpl compilerEngine = new GroovyCompilerEngineImpl(configProvider.get(), getMartiniPackage().getClassLoader());
        // Cache keys are the class name and script text joined with no separator, e.g. class "Foo"
        // with text "println 1" gives the key "Fooprintln 1".
        compilerEngine.setCacheKeyGenerator((className, scriptText) -> className + scriptText);
        // Search order is this package's service folder first, then each parent package's folder
        // in the order getParentPackages returns them; the loader lambda below captures this list.
        List<Path> sources = new LinkedList<>();
        sources.add(getMartiniPackage().getInfo().getServiceFile().toPath());
        for (MartiniPackage parent: getMartiniPackage().getParentPackages())
        {
            sources.add(parent.getInfo().getServiceFile().toPath());
        }
        // Returns the URL of the first folder that contains the requested name, e.g. "a/B.groovy"
        // present in both this package and a parent resolves to this package's copy.
        compilerEngine.setSourceLoader(fileName -> {
            for (Path source: sources)
            {
                Path file = source.resolve(fileName);
                if (Files.exists(file))
                {
                    try {
                        return file.toUri().toURL();
                    } catch (MalformedURLException e) {
                        // A malformed URL only skips this folder; the search goes on with the next
                        // one.
                        logger.debug("Failed to construct URL from source file '{}'", file, e);
                    }
                }
            }
            // Null tells the engine that no folder holds the requested file.
            return null;
        });

        GroovyFeature feature;
        // Get or create the shared feature; the extension module component follows the same
        // pattern, so whichever component starts first creates the instance and the other fills in
        // its own part.
        try
        {
            feature = getMartiniPackage().getFeature(GroovyFeature.class);
        }
        catch (FeatureNotSupported ignored)
        {
            feature = new GroovyFeature(getMartiniPackage());
            getMartiniPackage().addFeature(feature);
        }

        // Only the wrapped engine is published, but the cache clearer below is bound to the raw
        // engine, so clearing the cache does not pass through the state check.
        feature.setCompilerEngine(new StartedComponentGroovyCompilerEngine(compilerEngine));
        feature.setGScriptCacheClearer(compilerEngine::clearGScriptCache);
    }

    /**
     * Removing the feature also drops everything the extension module component stored on it, such
     * as its extension method map.
     */
    @Override
    protected void stopInternal() throws PackageComponentException
    {
        getMartiniPackage().removeFeature(GroovyFeature.class);
    }

    // This ensures clients are only using the Compiler Engine when component is in 'started' state
    private class StartedComponentGroovyCompilerEngine implements GroovyCompilerEngine
    {
        /**
         * The raw engine, reached only after the state check passes.
         */
        private final GroovyCompilerEngine delegate;

        StartedComponentGroovyCompilerEngine(GroovyCompilerEngine delegate)
        {
            this.delegate = delegate;
        }

        /**
         * Every overload below follows the same pattern: check the state, then forward the
         * arguments unchanged and return the delegate's result.
         */
        @Override
        public List<GroovyClassInfo> compile(String className, String scriptText, Path target, boolean cacheable) throws CompilationFailedException
        {
            checkIfComponentHadStarted();
            return delegate.compile(className, scriptText, target, cacheable);
        }

        @Override
        public List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.compile(file, target, cacheable);
        }

        @Override
        public List<GroovyClassInfo> compile(String className, Reader in, Path target, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.compile(className, in, target, cacheable);
        }

        @Override
        public <T> T evaluate(String className, String scriptText, Binding binding, boolean cacheable) throws CompilationFailedException
        {
            checkIfComponentHadStarted();
            return delegate.evaluate(className, scriptText, binding, cacheable);
        }

        @Override
        public <T> T evaluate(Path file, Binding binding, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.evaluate(file, binding, cacheable);
        }

        @Override
        public <T> T evaluate(String className, Reader in, Binding binding, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.evaluate(className, in, binding, cacheable);
        }

        @Override
        public ReadOnlyModuleNode resolveAst(String className, String scriptText, boolean cacheable) throws CompilationFailedException
        {
            checkIfComponentHadStarted();
            return delegate.resolveAst(className, scriptText, cacheable);
        }

        @Override
        public ReadOnlyModuleNode resolveAst(Path file, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.resolveAst(file, cacheable);
        }

        @Override
        public ReadOnlyModuleNode resolveAst(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.resolveAst(className, in, cacheable);
        }

        @Override
        public ReadOnlyModuleNode resolveAst(Reader in, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.resolveAst(in, cacheable);
        }

        @Override
        public ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException
        {
            checkIfComponentHadStarted();
            return delegate.resolveAst(scriptText, cacheable);
        }

        @Override
        public GScript parseAsRunnable(String className, String scriptText, boolean cacheable) throws CompilationFailedException
        {
            checkIfComponentHadStarted();
            return delegate.parseAsRunnable(className, scriptText, cacheable);
        }

        @Override
        public GScript parseAsRunnable(Path file, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.parseAsRunnable(file, cacheable);
        }

        @Override
        public GScript parseAsRunnable(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException
        {
            checkIfComponentHadStarted();
            return delegate.parseAsRunnable(className, in, cacheable);
        }

        /**
         * Reads the outer component's state at call time, so a wrapper handed out earlier starts
         * throwing as soon as the component leaves STARTED.
         */
        private void checkIfComponentHadStarted()
        {
            if (GroovyCompilerEngineComponent.this.getState() != ComponentState.STARTED)
            {
                throw new IllegalStateException("Unable to use Groovy Compiler Engine because " + COMPONENT_NAME + " is not in STARTED state");
            }
        }
    }
}
