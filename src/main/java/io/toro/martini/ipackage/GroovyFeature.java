/*
 * Holds a package's Groovy state, filled in by two separate components: one supplies the compiler
 * engine and its cache clearer, the other supplies the extension methods added per class. Each
 * field stays null until its component sets it. The setters are package-private, so only code in
 * this package can replace them.
 */
package io.toro.martini.ipackage;

import groovy.lang.MetaMethod;

import io.toro.martini.GroovyCompilerEngine;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.groovy.reflection.CachedClass;

/**
 * A {@link Feature} that exposes Groovy related functionality within a package
 */
public final class GroovyFeature implements Feature
{
    private final MartiniPackage owningPackage;
    private GroovyCompilerEngine compilerEngine;
    private Runnable compilerEngineClassCacheClearer;

    private Map<CachedClass, List<MetaMethod>> extensionModuleMethods;

    public GroovyFeature(MartiniPackage owningPackage)
    {
        this(owningPackage, null, null);
    }

    public GroovyFeature(MartiniPackage owningPackage, GroovyCompilerEngine compilerEngine)
    {
        this(owningPackage, compilerEngine, null);
    }

    public GroovyFeature(MartiniPackage owningPackage, Map<CachedClass, List<MetaMethod>> extensionModuleMethods)
    {
        this(owningPackage, null, extensionModuleMethods);
    }

    public GroovyFeature(MartiniPackage owningPackage, GroovyCompilerEngine compilerEngine,
                         Map<CachedClass, List<MetaMethod>> extensionModuleMethods)
    {
        // The owning package is the only value that must be non-null; everything else may be
        // supplied later.
        this.owningPackage = Objects.requireNonNull(owningPackage, "owningPackage is null");
        this.compilerEngine = compilerEngine;
        this.extensionModuleMethods = extensionModuleMethods;
    }

    public final MartiniPackage getOwningPackage()
    {
        return owningPackage;
    }

    /**
     * Null until the compiler engine component has started and set the engine.
     */
    public GroovyCompilerEngine getCompilerEngine()
    {
        return compilerEngine;
    }

    void setCompilerEngine(GroovyCompilerEngine compilerEngine)
    {
        this.compilerEngine = compilerEngine;
    }

    void setGScriptCacheClearer(Runnable compilerEngineClassCacheClearer)
    {
        this.compilerEngineClassCacheClearer = compilerEngineClassCacheClearer;
    }

    /**
     * When no clearer has been set, this throws AssertionError rather than doing nothing, e.g. on
     * a feature created only by the extension module component.
     */
    void clearGScriptCache()
    {
        if (compilerEngineClassCacheClearer == null)
        {
            throw new AssertionError("Groovy compiler engine class cache clearer was not set");
        }

        this.compilerEngineClassCacheClearer.run();
    }

    /**
     * Builds a new map with the same keys and wraps each list read-only; the lists are views, so
     * they still reflect the component's lists. The method requires that the map has already been
     * set.
     */
    public Map<CachedClass, List<MetaMethod>> getExtensionModuleMethods()
    {
        return Collections.unmodifiableMap(
                extensionModuleMethods.entrySet()
                        .stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, val -> Collections.unmodifiableList(val.getValue()))
                        )
        );
    }

    /**
     * Stored by reference, so later changes the component makes to this map show through the
     * getter.
     */
    void setExtensionModuleMethods(Map<CachedClass, List<MetaMethod>> extensionModuleMethods)
    {
        this.extensionModuleMethods = extensionModuleMethods;
    }
}
