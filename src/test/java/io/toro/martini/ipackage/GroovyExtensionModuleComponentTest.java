/*
 * Tests the extension module component. A descriptor and source in the code folder are compiled
 * and their methods reach scripts, and the methods are gone after the package stops. Modules that
 * are broken or reuse a name are skipped, and a precompiled module can come from a jar in lib.
 */
package io.toro.martini.ipackage;

import static io.toro.martini.ipackage.Packages.DESCRIPTOR;
import static io.toro.martini.ipackage.Packages.engine;
import static io.toro.martini.ipackage.Packages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MetaMethod;
import groovy.lang.MissingMethodException;

import io.toro.martini.GroovyClassInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyExtensionModuleComponentTest
{
    @TempDir
    Path dir;

    @Test
    void moduleInTheCodeFolderIsCompiledAndScriptsUseIt() throws Exception
    {
        // Writes the descriptor and a source whose static method takes the receiver string as its
        // first parameter.
        writeModule(dir.resolve("code"), "shout-ext", "ShoutExt", "shout");
        MartiniPackage martiniPackage = Packages.start(dir);

        // The compiled class is written next to its source in the code folder.
        assertTrue(Files.exists(dir.resolve("code/com/example/ShoutExt.class")));
        assertEquals("abc!", engine(martiniPackage).evaluate("Shout", "'abc'.shout()", new Binding(), false));
        // The feature lists exactly one extension method, shout.
        assertEquals(Collections.singletonList("shout"), methodNames(martiniPackage));
        martiniPackage.stop();
    }

    @Test
    void moduleIsRemovedOnStop() throws Exception
    {
        writeModule(dir.resolve("code"), "whisper-ext", "WhisperExt", "whisper");
        // Started and then stopped at once; afterwards a plain GroovyShell must not find whisper.
        Packages.start(dir).stop();

        assertThrows(MissingMethodException.class, () -> new GroovyShell().evaluate("'abc'.whisper()"));
    }

    @Test
    void brokenAndConflictingModulesAreSkipped() throws Exception
    {
        writeModule(dir.resolve("code"), "kept-ext", "KeptExt", "kept");
        // Overwrites the descriptor so it also names NoSource, a class that has no source file.
        write(dir.resolve("code").resolve(DESCRIPTOR), "moduleName=kept-ext\nmoduleVersion=1.0\nextensionClasses=com.example.KeptExt,com.example.NoSource");
        // A jar module that reuses the name kept-ext with another version.
        jar(dir.resolve("lib/conflict.jar"), "moduleName=kept-ext\nmoduleVersion=2.0\nextensionClasses=com.example.ConflictExt").close();
        // A jar descriptor without a moduleName line.
        jar(dir.resolve("lib/nameless.jar"), "moduleVersion=1.0\nextensionClasses=com.example.NamelessExt").close();
        MartiniPackage martiniPackage = Packages.start(dir);

        // Only kept is added: the class without source, the repeated name and the nameless module
        // add no methods.
        assertEquals("abc!", engine(martiniPackage).evaluate("Kept", "'abc'.kept()", new Binding(), false));
        assertEquals(Collections.singletonList("kept"), methodNames(martiniPackage));
        martiniPackage.stop();
    }

    @Test
    void moduleInAJarIsLoaded() throws Exception
    {
        // A separate package, used only for its engine, compiles the class that goes into the jar.
        MartiniPackage builder = Packages.start(dir.resolve("builder"));
        Path source = writeModule(dir.resolve("pkg/code"), "jar-ext", "JarExt", "fromJar");
        GroovyClassInfo compiled = engine(builder).compile(source, dir.resolve("classes"), false).get(0);
        builder.stop();
        // With the code-folder descriptor deleted, the jar is the only place that describes the
        // module.
        Files.delete(dir.resolve("pkg/code").resolve(DESCRIPTOR));

        try (JarOutputStream jar = jar(dir.resolve("pkg/lib/ext.jar"), "moduleName=jar-ext\nmoduleVersion=1.0\nextensionClasses=com.example.JarExt"))
        {
            jar.putNextEntry(new JarEntry("com/example/JarExt.class"));
            // The jar holds the descriptor plus the compiled bytes under the class's path.
            jar.write(Files.readAllBytes(compiled.getClassFile()));
        }
        MartiniPackage martiniPackage = Packages.start(dir.resolve("pkg"), pkg -> {
            GroovyExtensionModuleComponent component = new GroovyExtensionModuleComponentFactory().createComponent(pkg);
            // With compilation off, the class can only come from the jar.
            component.setCompileExtensionClasses(false);
            return component;
        });

        assertEquals("abc!", engine(martiniPackage).evaluate("FromJar", "'abc'.fromJar()", new Binding(), false));
        // No class file is written to the code folder when compilation is off.
        assertFalse(Files.exists(dir.resolve("pkg/code/com/example/JarExt.class")));
        martiniPackage.stop();
    }

    private static Path writeModule(Path code, String moduleName, String className, String method) throws IOException
    {
        // The descriptor lines give the name, the version and the single extension class.
        write(code.resolve(DESCRIPTOR), "moduleName=" + moduleName + "\nmoduleVersion=1.0\nextensionClasses=com.example." + className);
        return write(code.resolve("com/example/" + className + ".groovy"),
                "package com.example\nclass " + className + " { static String " + method + "(String self) { self + '!' } }");
    }

    private static JarOutputStream jar(Path file, String descriptor) throws IOException
    {
        Files.createDirectories(file.getParent());
        JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file));
        // The descriptor is written first; the caller may add entries and must close the stream.
        jar.putNextEntry(new JarEntry(DESCRIPTOR));
        jar.write(descriptor.getBytes());
        return jar;
    }

    private static List<String> methodNames(MartiniPackage martiniPackage)
    {
        // Flattens the feature's method lists into one list of names.
        return martiniPackage.getFeature(GroovyFeature.class).getExtensionModuleMethods().values().stream()
                .flatMap(List::stream).map(MetaMethod::getName).collect(Collectors.toList());
    }
}
