/*
 * Tests the engine of a started package: sharing the binding, writing class files, resolving ASTs,
 * reporting compile errors, running fresh script instances, caching, and finding classes in the
 * package and its parents. Each test gets a package started under its own temporary folder and
 * stops it afterwards.
 */
package io.toro.martini.ipackage;

import static io.toro.martini.ipackage.Packages.engine;
import static io.toro.martini.ipackage.Packages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.Binding;

import io.toro.martini.GScript;
import io.toro.martini.GroovyClassInfo;
import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyCompilerEngineTest
{
    /**
     * JUnit makes a new temporary folder for each test.
     */
    @TempDir
    Path dir;

    private MartiniPackage martiniPackage;
    private GroovyCompilerEngine engine;

    @BeforeEach
    void startPackage() throws Exception
    {
        martiniPackage = Packages.start(dir.resolve("pkg"));
        engine = engine(martiniPackage);
    }

    @AfterEach
    void stopPackage() throws Exception
    {
        martiniPackage.stop();
    }

    @Test
    void evaluateSharesTheBindingWithTheScript() throws Exception
    {
        // total is assigned without def, so it goes into the binding, and the last expression,
        // 'done', is the value.
        Path script = write(dir.resolve("Sum.groovy"), "total = a + b\n'done'");
        Binding binding = new Binding();
        binding.setVariable("a", 2);
        binding.setVariable("b", 3);

        assertEquals("done", engine.evaluate(script, binding, false));
        assertEquals(5, binding.getVariable("total"));
    }

    @Test
    void compileWritesAClassFileForEveryClass() throws Exception
    {
        Path target = dir.resolve("classes");
        // One source with two classes in com.acme, so two entries are expected.
        List<GroovyClassInfo> classes = engine.compile("Shapes", "package com.acme\nclass Circle {}\nclass Square {}", target, false);

        assertEquals(2, classes.size());
        for (GroovyClassInfo info : classes)
        {
            assertEquals(target.resolve(info.getClassName().replace('.', '/') + ".class"), info.getClassFile());
            assertTrue(Files.isRegularFile(info.getClassFile()));
        }
        // The test expects the classes in declaration order, with Circle first.
        assertEquals("com.acme.Circle", classes.get(0).getClassName());
    }

    @Test
    void resolveAstResolvesWithoutRunningOrWriting() throws Exception
    {
        // The trailing throw would fail if the script ran, so a passing test shows the source was
        // only resolved.
        ReadOnlyModuleNode module = engine.resolveAst(new StringReader(
                "package com.acme\nimport java.util.concurrent.TimeUnit\nclass Clock { TimeUnit unit }\nthrow new IllegalStateException()"), false);

        // ModuleNode reports the package name with a trailing dot.
        assertEquals("com.acme.", module.getPackageName());
        assertEquals("java.util.concurrent.TimeUnit", module.getImports().get(0).getType().getName());
        ClassNode clock = module.getClasses().stream().filter(node -> node.getName().equals("com.acme.Clock")).findFirst().get();
        // The field's type resolved to the real TimeUnit class, which shows the import was
        // resolved.
        assertEquals(TimeUnit.class, clock.getField("unit").getType().getTypeClass());
        // Clearing the returned list throws, because it is an unmodifiable view.
        assertThrows(UnsupportedOperationException.class, () -> module.getClasses().clear());
    }

    @Test
    void sourceThatDoesNotCompileThrows()
    {
        // A syntax error and an unresolved class both fail with CompilationFailedException.
        assertThrows(CompilationFailedException.class, () -> engine.resolveAst("def x = ", false));
        assertThrows(CompilationFailedException.class, () -> engine.resolveAst("Broken", "new NoSuchClass()", false));
    }

    @Test
    void parsedScriptRunsAsAFreshInstanceEachTime() throws Exception
    {
        // runs is a field of each script instance and starts at 0 every time, while result goes to
        // the binding.
        GScript script = engine.parseAsRunnable("Counter", new StringReader("@groovy.transform.Field int runs = 0\nruns++\nresult = n * 10\nruns"), false);
        Binding first = new Binding();
        first.setVariable("n", 1);
        Binding second = new Binding();
        second.setVariable("n", 2);

        // Both runs return 1, so no state carries over from the first instance to the second.
        assertEquals(1, script.run(first));
        assertEquals(1, script.run(second));
        assertEquals(10, first.getVariable("result"));
        assertEquals(20, second.getVariable("result"));
    }

    @Test
    void cacheableCallsReuseTheResultUntilTheCacheIsCleared() throws Exception
    {
        GScript cached = engine.parseAsRunnable("Cached", "1", true);
        // The same text with caching on gives the same GScript; with caching off, or with other
        // text, the result is a new one.
        assertSame(cached, engine.parseAsRunnable("Cached", "1", true));
        assertNotSame(cached, engine.parseAsRunnable("Cached", "1", false));
        assertNotSame(cached, engine.parseAsRunnable("Cached", "2", true));

        // Clearing goes through the feature, not the engine interface, and drops the earlier
        // entry.
        martiniPackage.getFeature(GroovyFeature.class).clearGScriptCache();
        assertNotSame(cached, engine.parseAsRunnable("Cached", "1", true));
    }

    @Test
    void missingClassesAreCompiledFromThePackageThenItsParents() throws Exception
    {
        // The package and its parent both define com.acme.Name; only the parent defines Greeting.
        write(dir.resolve("pkg/code/com/acme/Name.groovy"), "package com.acme\nclass Name { static String get() { 'package' } }");
        write(dir.resolve("parent/code/com/acme/Name.groovy"), "package com.acme\nclass Name { static String get() { 'parent' } }");
        write(dir.resolve("parent/code/com/acme/Greeting.groovy"), "package com.acme\nclass Greeting { static String of(String name) { 'hello ' + name } }");
        // The package is stopped and restarted with the parent, so the parent's code folder is
        // searched too.
        martiniPackage.stop();
        martiniPackage = Packages.start(dir.resolve("pkg"), new MartiniPackage(dir.resolve("parent"), Collections.emptyList()));

        // "hello package" shows that the package's own Name wins over the parent's, while Greeting
        // still comes from the parent.
        assertEquals("hello package", engine(martiniPackage).evaluate("Hello", "com.acme.Greeting.of(com.acme.Name.get())", new Binding(), false));
    }
}
