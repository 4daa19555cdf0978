/*
 * Declares the Groovy operations a package offers: compiling source to class files, evaluating it
 * against a binding, resolving its AST through semantic analysis, and parsing it into a reusable
 * GScript. Each comes in overloads that take the source as text with a class name, as a file, or
 * as a Reader. GroovyCompilerEngineImpl reads the file and Reader forms into text and hands them
 * to the text form.
 */
package io.toro.martini;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Evaluates, compiles, resolves and caches Groovy scripts. With {@code cacheable}, a call gives back the result
 * kept under its cache key instead of compiling again.
 */
public interface GroovyCompilerEngine
{
    /**
     * Returns one entry per class declared in the source, each with the path of its class file
     * under target. In the tests, a source that declares two classes gives two entries.
     */
    List<GroovyClassInfo> compile(String className, String scriptText, Path target, boolean cacheable) throws CompilationFailedException;

    List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable) throws CompilationFailedException, IOException;

    List<GroovyClassInfo> compile(String className, Reader in, Path target, boolean cacheable) throws CompilationFailedException, IOException;

    <T> T evaluate(String className, String scriptText, Binding binding, boolean cacheable) throws CompilationFailedException;

    <T> T evaluate(Path file, Binding binding, boolean cacheable) throws CompilationFailedException, IOException;

    <T> T evaluate(String className, Reader in, Binding binding, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * Compilation stops at semantic analysis, so names get resolved but nothing runs and no class
     * file is written.
     */
    ReadOnlyModuleNode resolveAst(String className, String scriptText, boolean cacheable) throws CompilationFailedException;

    ReadOnlyModuleNode resolveAst(Path file, boolean cacheable) throws CompilationFailedException, IOException;

    ReadOnlyModuleNode resolveAst(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException;

    ReadOnlyModuleNode resolveAst(Reader in, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * With no class name given, the implementation makes one from the text's hash code.
     */
    ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException;

    /**
     * The GScript is compiled once and can be run many times, each run on a new script instance.
     */
    GScript parseAsRunnable(String className, String scriptText, boolean cacheable) throws CompilationFailedException;

    GScript parseAsRunnable(Path file, boolean cacheable) throws CompilationFailedException, IOException;

    GScript parseAsRunnable(String className, Reader in, boolean cacheable) throws CompilationFailedException, IOException;
}
