/*
 * Creates one GroovyCompilerEngineComponent per package, giving each the same config provider.
 */
package io.toro.martini.ipackage;

import java.util.Objects;

final class GroovyCompilerEngineComponentFactory implements PackageComponentFactory<GroovyCompilerEngineComponent>
{
    private final GroovyCompilerEngineConfigProvider configProvider;

    GroovyCompilerEngineComponentFactory(GroovyCompilerEngineConfigProvider configProvider)
    {
        // A null provider is rejected here, so every component this factory makes holds a non-null
        // provider.
        this.configProvider = Objects.requireNonNull(configProvider, "configProvider is null");
    }

    @Override
    public GroovyCompilerEngineComponent createComponent(MartiniPackage packageContext)
    {
        return new GroovyCompilerEngineComponent(packageContext, configProvider);
    }
}
