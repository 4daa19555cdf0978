/*
 * Wraps the ModuleNode that resolveAst produces and exposes its package name, imports and classes,
 * with both lists wrapped as unmodifiable.
 */
package io.toro.martini;

import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.ModuleNode;

/**
 * A read-only view of a resolved {@link ModuleNode}
 */
public final class ReadOnlyModuleNode
{
    /**
     * The nodes in the lists are the AST's own nodes; only the lists themselves refuse changes.
     */
    private final ModuleNode moduleNode;

    ReadOnlyModuleNode(ModuleNode moduleNode)
    {
        this.moduleNode = moduleNode;
    }

    public String getPackageName()
    {
        return moduleNode.getPackageName();
    }

    public List<ImportNode> getImports()
    {
        return Collections.unmodifiableList(moduleNode.getImports());
    }

    public List<ClassNode> getClasses()
    {
        return Collections.unmodifiableList(moduleNode.getClasses());
    }
}
