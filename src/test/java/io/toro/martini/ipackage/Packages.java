/*
 * Builds Martini packages for tests by writing files under package folders, constructing a
 * MartiniPackage over a home folder and its parents with a Groovy compiler engine factory and an
 * extension factory, starting it, and reading back its Groovy compiler engine.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyCompilerEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Package folders and packages for the tests, made and started as {@link Main} does
 */
final class Packages
{
    /**
     * Standard path of the descriptor Groovy reads to find extension modules, relative to a
     * classpath root.
     */
    static final String DESCRIPTOR = "META-INF/services/org.codehaus.groovy.runtime.ExtensionModule";

    private Packages()
    {
    }

    static Path write(Path file, String text) throws IOException
    {
        // Parent folders are made first so writing into a new nested path does not fail, and an
        // existing file is replaced.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static MartiniPackage start(Path home, MartiniPackage... parents) throws Exception
    {
        // Uses the Groovy extension module factory as the default.
        return start(home, new GroovyExtensionModuleComponentFactory(), parents);
    }

    static MartiniPackage start(Path home, PackageComponentFactory<?> extensionFactory, MartiniPackage... parents) throws Exception
    {
        MartiniPackage martiniPackage = new MartiniPackage(home, Arrays.asList(parents),
                new GroovyCompilerEngineComponentFactory(CompilerConfiguration::new), extensionFactory);
        // Returned already started, so callers get a running package.
        martiniPackage.start();
        return martiniPackage;
    }

    static GroovyCompilerEngine engine(MartiniPackage martiniPackage)
    {
        return martiniPackage.getFeature(GroovyFeature.class).getCompilerEngine();
    }
}
