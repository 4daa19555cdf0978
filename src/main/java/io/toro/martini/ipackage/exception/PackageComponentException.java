package io.toro.martini.ipackage.exception;

/**
 * Thrown when a package component fails to start or stop
 */
public class PackageComponentException extends Exception
{
    /**
     * The cause holds the original failure, such as a FeatureNotSupported raised while starting.
     */
    public PackageComponentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
