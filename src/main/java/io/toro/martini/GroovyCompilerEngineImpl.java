/*
 * Implements the engine on Groovy's CompilationUnit and one shared GroovyClassLoader. The file and
 * Reader overloads read their source to text and call the text overload. The text overloads for
 * compile, resolveAst and parseAsRunnable go through cached, which keys each result by a kind and
 * by the key generator's value for the class name and text. The kinds keep the entries apart:
 * compile uses the target path, resolveAst uses ReadOnlyModuleNode.class and parseAsRunnable uses
 * GScript.class, so one source that is compiled, resolved and parsed gets three entries. evaluate
 * keeps no entry of its own and reuses the parsed script.
 */
package io.toro.martini;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.IOGroovyMethods;

/**
 * A {@link GroovyCompilerEngine} on Groovy's own compiler. What it compiles is loaded by a {@link GroovyClassLoader}
 * whose parent is the given class loader; classes that no class loader has are compiled from the sources that the
 * source loader finds.
 */
public final class GroovyCompilerEngineImpl implements GroovyCompilerEngine
{
    /**
     * The base configuration. compile copies it on each call, so setting a target directory never
     * reaches the other operations.
     */
    private final CompilerConfiguration configuration;
    /**
     * Every operation goes through this loader: compilation units resolve classes with it, and
     * parseAsRunnable defines its script classes in it.
     */
    private final GroovyClassLoader classLoader;
    /**
     * Keys are two-element lists of kind and generated key, and List equality makes equal pairs
     * hit the same entry.
     */
    private final Map<List<Object>, Object> cache = new ConcurrentHashMap<>();
    /**
     * The constructor leaves this unset, and cached calls it on every cacheable call, so it has to
     * be set before caching is used.
     */
    private BiFunction<String, String, ?> cacheKeyGenerator;

    public GroovyCompilerEngineImpl(CompilerConfiguration configuration, ClassLoader parent)
    {
        this.configuration = configuration;
        this.classLoader = new GroovyClassLoader(parent, configuration);
    }

    public void setCacheKeyGenerator(BiFunction<String, String, ?> cacheKeyGenerator)
    {
        this.cacheKeyGenerator = cacheKeyGenerator;
    }

    /**
     * @param sourceLoader gives the URL of a source file such as {@code com/acme/Util.groovy}, or null
     */
    public void setSourceLoader(Function<String, URL> sourceLoader)
    {
        // Turns a class name into a source path before asking the source loader: com.acme.Util
        // becomes com/acme/Util.groovy.
        classLoader.setResourceLoader(className -> sourceLoader.apply(className.replace('.', '/') + ".groovy"));
    }

    public void clearGScriptCache()
    {
        cache.clear();
        // Clears the loader's class cache as well as the result map, so later cacheable calls
        // compile again.
        classLoader.clearCache();
    }

    @Override
    public List<GroovyClassInfo> compile(String className, String scriptText, Path target, boolean cacheable) throws CompilationFailedException
    {
        // The target path acts as the cache kind, so the same source compiled into two directories
        // is compiled once for each directory.
        return cached(cacheable, target, className, scriptText, () -> {
            CompilerConfiguration targetConfiguration = new CompilerConfiguration(configuration);
            targetConfiguration.setTargetDirectory(target.toFile());
            // Passing the shared loader lets the unit resolve classes that the parent loader or
            // the source loader provides.
            CompilationUnit unit = new CompilationUnit(targetConfiguration, null, classLoader);
            unit.addSource(className + ".groovy", scriptText);
            unit.compile();
            // Each class file path is built from the class name, so com.acme.Circle maps to
            // target/com/acme/Circle.class.
            return unit.getClasses().stream()
                    .map(groovyClass -> new GroovyClassInfo(groovyClass.getName(),
                            target.resolve(groovyClass.getName().replace('.', '/') + ".class")))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable) throws CompilationFailedException, IOException
    {
        // The class name is the file name without .groovy, and the folders above the file play no
        // part in it.
        return compile(classNameOf(file), read(file), target, cacheable);
    }

    @Override
    public List<GroovyClassInfo> compile(String className, Reader in, Path target, boolean cacheable) throws CompilationFailedException, IOException
    {
        // The Reader is read to its end first, so the cache key is built from the full text.
        return compile(className, IOGroovyMethods.getText(in), target, cacheable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T evaluate(String className, String scriptText, Binding binding, boolean cacheable) throws CompilationFailedException
    {
        // Caching covers the parsed class, not the value: a cacheable call reuses the class but
        // still runs a new instance with this binding.
        return (T) parseAsRunnable(className, scriptText, cacheable).run(binding);
    }

    @Override
    public <T> T evaluate(Path file, Binding binding, boolean cacheable) throws CompilationFailedException, IOException
    {
        return evaluate(classNameOf(file), read(file), binding, cacheable);
    }

    @Override
    public <T> T evaluate(String className, Reader in, Binding binding, boolean cacheable) throws CompilationFailedException, IOException
    {
        return evaluate(className, IOGroovyMethods.getText(in), binding, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String className, String scriptText, boolean cacheable) throws CompilationFailedException
    {
        return cached(cacheable, ReadOnlyModuleNode.class, className, scriptText, () -> {
            // Uses the base configuration unchanged, since nothing is written.
            CompilationUnit unit = new CompilationUnit(configuration, null, classLoader);
            SourceUnit source = unit.addSource(className + ".groovy", scriptText);
            unit.compile(Phases.SEMANTIC_ANALYSIS);
            return new ReadOnlyModuleNode(source.getAST());
        });
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Path file, boolean cacheable) throws CompilationFailedException, IOException
    {
        return resolveAst(classNameOf(file), read(file), cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException
    {
        return resolveAst(className, IOGroovyMethods.getText(in), cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Reader in, boolean cacheable) throws CompilationFailedException, IOException
    {
        return resolveAst(IOGroovyMethods.getText(in), cacheable);
    }

    /**
     * Equal texts give equal hash codes and so the same name. Different texts can still share a
     * name when their hash codes are equal.
     */
    @Override
    public ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException
    {
        // named after the text, so that the same text has the same cache key
        return resolveAst("Script" + Integer.toHexString(scriptText.hashCode()), scriptText, cacheable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GScript parseAsRunnable(String className, String scriptText, boolean cacheable) throws CompilationFailedException
    {
        // The false argument tells parseClass not to keep the source in the loader's source cache.
        // Because of that, each call that is not cacheable compiles its own class.
        return cached(cacheable, GScript.class, className, scriptText, () -> new GScript((Class<? extends Script>)
                classLoader.parseClass(new GroovyCodeSource(scriptText, className + ".groovy", GroovyShell.DEFAULT_CODE_BASE), false)));
    }

    @Override
    public GScript parseAsRunnable(Path file, boolean cacheable) throws CompilationFailedException, IOException
    {
        return parseAsRunnable(classNameOf(file), read(file), cacheable);
    }

    @Override
    public GScript parseAsRunnable(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException
    {
        return parseAsRunnable(className, IOGroovyMethods.getText(in), cacheable);
    }

    @SuppressWarnings("unchecked")
    private <T> T cached(boolean cacheable, Object kind, String className, String scriptText, Supplier<T> compiler)
    {
        if (!cacheable)
        {
            // Without caching the supplier runs every time and nothing is stored.
            return compiler.get();
        }
        // computeIfAbsent runs the supplier at most once per key. If the supplier throws, for
        // example a CompilationFailedException, nothing is stored and the next call compiles
        // again.
        return (T) cache.computeIfAbsent(Arrays.asList(kind, cacheKeyGenerator.apply(className, scriptText)), key -> compiler.get());
    }

    private static String classNameOf(Path file)
    {
        // Only a trailing .groovy is stripped: Sum.groovy gives Sum, and a name without that
        // suffix is kept whole.
        return file.getFileName().toString().replaceFirst("\\.groovy$", "");
    }

    private String read(Path file) throws IOException
    {
        // Decodes the bytes with the configuration's source encoding rather than the platform
        // default.
        return new String(Files.readAllBytes(file), configuration.getSourceEncoding());
    }
}
