/*
 * Creates one GroovyExtensionModuleComponent per package, each with extension class compilation
 * enabled.
 */
package io.toro.martini.ipackage;

class GroovyExtensionModuleComponentFactory implements PackageComponentFactory<GroovyExtensionModuleComponent>
{
    @Override
    public GroovyExtensionModuleComponent createComponent(MartiniPackage packageContext)
    {
        return new GroovyExtensionModuleComponent(packageContext);
    }
}
