package io.toro.martini.ipackage;

import java.util.function.Supplier;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Provides compiler configuration for a {@link io.toro.martini.GroovyCompilerEngine}
 */
public interface GroovyCompilerEngineConfigProvider extends Supplier<CompilerConfiguration>
{
}
