package io.toro.martini;

import groovy.lang.Binding;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A script compiled once, run as a fresh instance each time
 */
public final class GScript
{
    /**
     * Kept as a class rather than an instance, so separate runs never share script fields.
     */
    private final Class<? extends Script> scriptClass;

    GScript(Class<? extends Script> scriptClass)
    {
        this.scriptClass = scriptClass;
    }

    public Object run(Binding binding)
    {
        return InvokerHelper.createScript(scriptClass, binding).run();
    }
}
