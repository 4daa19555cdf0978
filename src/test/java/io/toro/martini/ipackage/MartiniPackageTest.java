/*
 * Tests a whole package. Main prints the value of a script whose class comes from a parent
 * package, and a stopped package loses its feature while its engine refuses work. A failed start
 * is rolled back, and the failure reaches the caller with its cause.
 */
package io.toro.martini.ipackage;

import static io.toro.martini.ipackage.Packages.engine;
import static io.toro.martini.ipackage.Packages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.Binding;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.exception.PackageComponentException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MartiniPackageTest
{
    @TempDir
    Path dir;

    @Test
    void mainPrintsTheValueOfTheScript() throws Exception
    {
        // Util exists only in the parent's code folder.
        write(dir.resolve("parent/code/com/acme/Util.groovy"), "package com.acme\nclass Util { static int twice(int x) { x * 2 } }");
        // The package's own code folder exists but is empty, so Util can only come from the
        // parent.
        Files.createDirectories(dir.resolve("pkg/code"));
        Path script = write(dir.resolve("script.groovy"), "com.acme.Util.twice(21)");

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, and the finally block puts it back.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Main.main(new String[] {dir.resolve("pkg").toString(), script.toString(), dir.resolve("parent").toString()});
        }
        finally
        {
            System.setOut(out);
        }
        // twice(21) is 42, and trim drops the line ending that println adds.
        assertEquals("42", printed.toString().trim());
    }

    @Test
    void stoppedPackageHasNoFeatureAndItsEngineRefuses() throws Exception
    {
        MartiniPackage martiniPackage = Packages.start(dir);
        GroovyCompilerEngine engine = engine(martiniPackage);
        assertEquals(3, (int) engine.evaluate("Add", "1 + 2", new Binding(), false));

        martiniPackage.stop();
        assertThrows(FeatureNotSupported.class, () -> martiniPackage.getFeature(GroovyFeature.class));
        // An engine taken before stop throws IllegalStateException when it is used afterwards.
        assertThrows(IllegalStateException.class, () -> engine.evaluate("Add", "1 + 2", new Binding(), false));
    }

    @Test
    void failedStartIsRolledBackAndReachesTheCaller() throws Exception
    {
        write(dir.resolve("code").resolve(Packages.DESCRIPTOR), "moduleName=rollback-ext\nmoduleVersion=1.0\nextensionClasses=com.example.RollbackExt");
        write(dir.resolve("code/com/example/RollbackExt.groovy"), "package com.example\nclass RollbackExt { static String rolled(String self) { self } }");
        // In this factory order, the extension component starts before the engine component.
        MartiniPackage martiniPackage = new MartiniPackage(dir, Collections.emptyList(), new GroovyExtensionModuleComponentFactory(),
                new GroovyCompilerEngineComponentFactory(CompilerConfiguration::new));

        PackageComponentException failure = assertThrows(PackageComponentException.class, martiniPackage::start);
        // The cause is the FeatureNotSupported thrown during start, wrapped once by
        // PackageComponent.start.
        assertInstanceOf(FeatureNotSupported.class, failure.getCause());
        // After the failed start the package still has no Groovy feature.
        assertThrows(FeatureNotSupported.class, () -> martiniPackage.getFeature(GroovyFeature.class));
    }
}
