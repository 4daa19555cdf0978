/*
 * Command-line entry point. It builds a package from each argument after the script, builds the
 * main package with a compiler engine component and an extension module component, and starts it.
 * It then evaluates the script file, prints the value, and stops the package even if evaluation
 * throws.
 */
package io.toro.martini.ipackage;

import groovy.lang.Binding;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Starts a package with its Groovy components, evaluates a script with its engine and prints the value
 */
public final class Main
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("Usage: Main <packageHome> <script.groovy> [parentPackageHome ...]");
            return;
        }

        List<MartiniPackage> parents = new ArrayList<>();
        for (int i = 2; i < args.length; i++)
        {
            // Parent packages are built with no components and are never started here.
            parents.add(new MartiniPackage(Paths.get(args[i]), Collections.emptyList()));
        }
        MartiniPackage martiniPackage = new MartiniPackage(Paths.get(args[0]), parents,
                new GroovyCompilerEngineComponentFactory(CompilerConfiguration::new),
                new GroovyExtensionModuleComponentFactory());

        martiniPackage.start();
        try
        {
            Object value = martiniPackage.getFeature(GroovyFeature.class).getCompilerEngine()
                    .evaluate(Paths.get(args[1]), new Binding(), false);
            System.out.println(value);
        }
        finally
        {
            martiniPackage.stop();
        }
    }
}
