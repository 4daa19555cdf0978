package io.toro.martini;

import java.nio.file.Path;

/**
 * A class written by {@link GroovyCompilerEngine#compile}: its name and its class file
 */
public final class GroovyClassInfo
{
    private final String className;
    /**
     * The file's path under the target folder follows the package: com.acme.Circle gives
     * com/acme/Circle.class.
     */
    private final Path classFile;

    GroovyClassInfo(String className, Path classFile)
    {
        this.className = className;
        this.classFile = classFile;
    }

    public String getClassName()
    {
        return className;
    }

    public Path getClassFile()
    {
        return classFile;
    }
}
